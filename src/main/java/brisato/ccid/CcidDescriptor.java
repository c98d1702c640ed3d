/*
 * Parses a short byte record whose second byte is a bitmask that says which optional bytes follow,
 * and builds a hex dump of the same record. The static methods check a USB reader. Each check
 * reads a 93-byte configuration descriptor with the standard GET_DESCRIPTOR request, then a 4-byte
 * clock table and a 212-byte rate table with class-specific interface requests 2 and 3, and
 * compares every byte against a fixed array. verifyByCode maps a test ID to one of four such
 * chains, and each chain stops at its first failed transfer or mismatched byte. On the instance
 * side, loadDescriptor must run with a non-empty record before either getter returns data, and
 * reset makes both getters return null again.
 */
package brisato.ccid;

import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

/**
 * Raw record with its parsed fields, plus checks of a reader's USB descriptor,
 * clock table and rate table.
 */
public class CcidDescriptor {
	/**
	 * The six public fields are written only by loadDescriptor and keep their values across reset;
	 * each is 0 when its presence bit is clear or the record ended before it. typeCode is the 0x40
	 * byte flagged by the record's second byte, subCode the 0x40 byte flagged by attributeByte,
	 * and classCode and protocolCode the 0x10 and 0x20 bytes flagged by extraByte.
	 */
	public byte typeCode;
	public byte subCode;
	public byte classCode;
	public byte protocolCode;
	/**
	 * loadDescriptor always writes 0 here and no method in this class reads it.
	 */
	public byte reserved;
	/**
	 * Bit 0 of attributeByte, so it only ever holds 0 or 1.
	 */
	public byte modeFlag;
	
	/**
	 * Length of the last non-empty record; decodeFields bounds every read by this value rather
	 * than by rawData.length.
	 */
	private int dataLength;
	private byte[] rawData;
	private String hexDump;
	/**
	 * The three chained bitmasks: headerByte is record byte 1, and attributeByte and extraByte are
	 * the optional bytes pulled out by the previous mask's 0x80 bit.
	 */
	private byte headerByte, attributeByte, extraByte;
	
	/**
	 * Gates both getters; it becomes true only after a record with len above 0 has been parsed,
	 * and reset clears it.
	 */
	private boolean loaded = false;

	/** getRawData
	 *   return raw data in byte array
	 */	
	public final byte[] getRawData() {	
		// Returns the internal array itself, so a caller that writes into it changes what this
		// object holds; null before the first non-empty load and after reset.
		return !loaded ? null : rawData;
	}
	
	/** getHexDump
	 *   return raw data in hex string
	 */	
	public final String getHexDump() {	
		// Same null rule as getRawData; the dump is built in the same call that parsed the record.
		return !loaded ? null : hexDump;
	}
	
	/** loadDescriptor
	 *   load descriptor data from source
	 */ 	
	public final void loadDescriptor(byte[] src, int len)	{
	              
        // An empty record returns at once and leaves every field, the dump and loaded exactly as
        // the previous load left them. A negative len throws when the array is allocated, and a
        // src shorter than len throws during the copy.
        if(len==0)
        {     
            return;
        } 

        // The bytes are copied, so later changes to src do not reach rawData.
        rawData = new byte[len];
        dataLength = len;
        int i;
        
        /// copy raw data
        for(i=0;i<len;i++)
        {
        	rawData[i] = src[i];
        }
        
     if ((rawData!=null) && (dataLength!=0)) {
        
        byte []mp=new byte[1],bl=new byte[1],tp=new byte[1],fl=new byte[1]; 
        int[] idx = new int[1];
        
	 	// Byte 0 is never read: byte 1 is the first mask, and optional bytes start at index 2. A
	 	// one-byte record gets a mask of 0, so every parsed field becomes 0.
	 	headerByte = dataLength > 1 ? rawData[1] : 0;
	 	idx[0] = 2;
	 	// Only the 0x40 and 0x80 outputs of this first pass are kept, but a set 0x10 or 0x20 bit
	 	// still consumes a byte and moves idx on. Example with record {00, C0, 05, 81, 3C}: mask
	 	// 0xC0 reads typeCode 0x05 from index 2 and attributeByte 0x81 from index 3, leaving idx
	 	// at 4.
	 	decodeFields(headerByte, mp, bl, tp, fl, idx);
	 	
	 	typeCode = tp[0];	
	 	attributeByte = fl[0];
	 
	 	// Continuing the example, 0x81 & 0x01 gives modeFlag 1.
	 	modeFlag = (byte)(attributeByte&0x01);
	 	
	 	// idx is shared across the three passes, so each mask's bytes follow the previous mask's
	 	// bytes in the record. In the example, 0x81 has only bit 0x80 of the upper four set, so
	 	// extraByte becomes 0x3C from index 4 and subCode stays 0.
	 	decodeFields(attributeByte, mp, bl, tp, fl, idx);
	 	subCode = tp[0];
	 	
	 	extraByte = fl[0];

	 	// Only the 0x10 and 0x20 outputs of this last pass are kept, though flagged 0x40 and 0x80
	 	// bytes are still stepped over. In the example, 0x3C sets bits 0x10 and 0x20, but idx is
	 	// 5, which equals the length, so classCode and protocolCode stay 0.
	 	decodeFields(extraByte, mp, bl, tp, fl, idx);
	 	
	 	classCode = mp[0];	
	 	protocolCode = bl[0];
	 	
	 	reserved = 0;
	 	
	 	// Set only on this non-empty path, so after any load that reached this point the getters
	 	// return data.
	 	loaded = true;
     } 	
        /// making strings      
        String Msg = "";
        String tempMsg = "";        
        int j;
        
        byte[] data = rawData;
        
        // Each byte becomes two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives
        // "0A FF " with a trailing space. The flush every 16 bytes only moves the pending text
        // into Msg and adds no separator, so the dump is one unbroken line.
        for(j=0;j<len;j++)
        {                   	        	            
            // Masking with 0xff stops negative bytes from sign-extending: byte 0xFF is -1, and
            // without the mask toHexString would return ffffffff.
            String byteVal = Integer.toHexString(data[j]& 0xff);
            // Pads a single digit, such as "a" for 0x0A, to two digits.
            if(byteVal.length()==1)
            {
                byteVal = "0"+byteVal;
            }
            
            if(j%16==0)
            {
                if(tempMsg!="")
                {
                    Msg += tempMsg;
                    tempMsg ="";
                }                
            }
            
            byteVal = byteVal.toUpperCase();
            tempMsg += byteVal + " ";
        }
        
        if(tempMsg!="")
        {
              Msg += tempMsg;
        }                          
              
        // Built from rawData, so it always describes the same record the parsed fields came from.
        hexDump = Msg;
    }
	
	/** reads the optional bytes flagged by bits 0x10..0x80 of bitmask, advancing index; one past the record's end reads as 0 */
	private void decodeFields(byte bitmask, byte[] multi, byte[] bulk, byte[] type, byte[] flag, int[] index){
		
		// Results come back through one-element arrays so the caller can read four outputs from
		// one call, and index is advanced in place so the next call continues where this one
		// stopped. All four outputs are cleared first, so a field whose bit is clear reads 0
		// rather than a value left over from an earlier pass.
		multi[0]=0;
		bulk[0]=0;
		type[0]=0;
		flag[0]=0;
		
		// Bits are tested from low to high, so present fields sit in the record in the order 0x10,
		// 0x20, 0x40, 0x80. When a flagged byte would lie at or past dataLength, its output stays
		// 0 and index does not move, so every later flagged bit in this call also reads 0.
		if((bitmask & 0x10) != 0 && index[0] < dataLength)
		{
			multi[0]= rawData[index[0]];
			index[0]++;
		}
		if((bitmask & 0x20) != 0 && index[0] < dataLength)
		{
			bulk[0]= rawData[index[0]];
			index[0]++;
		}
		if((bitmask & 0x40) != 0 && index[0] < dataLength)
		{
			type[0]= rawData[index[0]];
			index[0]++;
		}
		if((bitmask & 0x80) != 0 && index[0] < dataLength)
		{
			flag[0]= rawData[index[0]];
			index[0]++;
		}		
		
	}
	
	
	/** reset
	 *   reset all descriptor fields
	 */	
	public final void reset()	{
	    // Only the three gated members are cleared; the six public fields, dataLength and the
	    // three masks keep their last values.
	    loaded = false;
	    rawData = null;
	    hexDump = null;
	}
	
	/** verify ccid clock table vs correct one.  */ 
	private static boolean verifyClockTable(HardwareInterface reader){
			    
		// Used only by the 0x9520 path of verifyByCode. It reads 4 bytes with a device-to-host
		// class request to the interface (bmRequestType 0xA1, request 2) and returns true only
		// when all four equal c_clk. A failed transfer or a non-USB reader gives false.
		boolean vok=false;
		    
		byte[] c_clk = new byte[]{(byte)0x74,0x0E,0x00,0x00};
		  
		// The 255-byte buffer is larger than any reply read here; MsgLen[0] carries the requested
		// length, 4, into usbCtrl.
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    MsgLen[0] = 4;
	        	    
		int success=0;
		HWType rType;
		rType = reader.getHWType();
		// Only a USB reader can be asked. Any other type is logged with code 0x12 and its type
		// name, and success stays 0.
		switch(rType){
			case eUSB:
		       if(reader.usbCtrl(Msg,0xA1,2,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x12,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    // vok turns true after each matching byte, and the first mismatch logs its index and
		    // the received byte in hex and returns false at once, so true means every byte
		    // matched.
		    for ( int b=0;b<4;b++) {
		       if(Msg[b]!=c_clk[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x12,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
		
		return vok;
		
	}
	
	/** verify ccid rate table vs correct one.  */ 
	private static boolean verifyRateTable(HardwareInterface reader){
		    
		// Same pattern as verifyClockTable, using request 3 and a 212-byte expected table; it is
		// also used only by the 0x9520 path.
		boolean vok=false;

		byte[] c_rat = new byte[]{
			(byte)0x0F,0x07,0x00,0x00,(byte)0xC5,0x07,0x00,0x00,(byte)0x69,
			   0x09,0x00,0x00,(byte)0xB7,
			   0x09,0x00,0x00,(byte)0xF3,
			   0x0C,0x00,0x00,0x1D,0x0E,0x00,0x00,(byte)0x8A,0x0F,0x00,0x00,
			   (byte)0xD2,0x12,0x00,0x00,0x6D,0x13,0x00,0x00,(byte)0xE7,
			   0x19,0x00,0x00,0x3B,0x1C,0x00,0x00,
			   0x15,0x1F,0x00,0x00,(byte)0xA3,0x25,0x00,0x00,(byte)0xDA,0x26,0x00,
			   0x00,(byte)0xCE,0x33,0x00,0x00,0x75,0x38,0x00,0x00,0x2A,0x3E,0x00,
			   0x00,0x47,0x4B,0x00,0x00,(byte)0xB4,0x4D,0x00,0x00,(byte)0xB0,0x54,
			   0x00,0x00,0x3F,0x5D,0x00,0x00,(byte)0x9B,0x67,0x00,0x00,
			(byte)0xEA,0x70,0x00,0x00,
			(byte)0x8F,0x74,0x00,0x00,0x54,0x7C,0x00,0x00,0x25,(byte)0x8D,
			   0x00,0x00,(byte)0x8E,(byte)0x96,0x00,0x00,0x69,(byte)0x9B,
			   0x00,0x00,0x5F,(byte)0xA9,0x00,0x00,0x31,(byte)0xBC,0x00,0x00,0x43,
			   (byte)0xC2,0x00,0x00,0x37,(byte)0xCF,0x00,0x00,(byte)0xD5,
			   (byte)0xE1,0x00,0x00,0x1D,(byte)0xE9,0x00,0x00,
			(byte)0xA8,(byte)0xF8,0x00,0x00,0x04,
			   0x03,0x01,0x00,0x4A,0x1A,0x01,0x00,0x1B,0x2D,0x01,0x00,(byte)0xD2,
			   0x36,0x01,0x00,(byte)0xBF,0x52,0x01,0x00,0x62,0x78,0x01,0x00,(byte)0x86,
			   (byte)0x84,0x01,0x00,0x6D,(byte)0x9E,0x01,0x00,(byte)0xA9,(byte)0xC3,
			   0x01,0x00,0x3B,(byte)0xD2,0x01,0x00,0x08,0x06,0x02,0x00,(byte)
			   0x93,0x34,0x02,0x00,0x37,0x5A,0x02,0x00,(byte)0xA4,0x6D,0x02,
			   0x00,0x0D,0x09,0x03,0x00,(byte)0xDA,0x3C,0x03,0x00,0x52,(byte)0x87,
			   0x03,0x00,0x48,(byte)0xDB,0x04,0x00
		} ;
		  
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    // 212 is the length of c_rat and also the loop bound below, so changing the table means
	    // changing both numbers.
	    MsgLen[0] = 212;
	    
	        	    
		int success=0;
		HWType rType;
		rType = reader.getHWType();
		switch(rType){
			case eUSB:
		       if(reader.usbCtrl(Msg,0xA1,3,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x12,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    for ( int b=0;b<212;b++) {
		       if(Msg[b]!=c_rat[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x12,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
	

		
		return vok;
		
	}
	/** verify Descriptor vs correct ones. */ 
	protected static boolean verifyDescriptorA(HardwareInterface reader)	
	{
	    // Runs three transfers in order: the configuration descriptor, then verifyClockA, then
	    // verifyRateA. It stops at the first failure and returns true only if all three match.
	    // Every mismatch on this chain is logged with code 0x14.
	    boolean vok=false;
		byte c_desc[] = new byte[] {
			9,2,93,0,1,1,0,(byte)0x80,25,9,4,0,0,3,0x0B,0,0,0,0x36,0x21,
			  0,1,1,3,3,0,0,0,0x74,0x0E,0,0,0x74,0x0E,0,0,1,(byte)0xDA,0x26,0,0,
			  (byte)0x48,(byte)0xDB,4,0,0x35,(byte)0xFE,0,0,0,7,
			  0,0,0,0,0,0,0,(byte)0xBE,4,2,0,15,1,0,0,
			  (byte)0xFF,(byte)0xFF,0,0,0,1,7,5,(byte)0x81,3,4,0,32,7,5,2,2,0x10,0,0,
			  7,5,(byte)0x83,2,0x10,0,0
		} ;

		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    // 93 is the length of c_desc and the compare bound. In the request below, value 0x200 puts
	    // descriptor type 2 (configuration) in the high byte and index 0 in the low byte.
	    MsgLen[0] = 93;
	        	    

		int success=0;
		HWType rType;
		rType = reader.getHWType();
		switch(rType){
			case eUSB:
		       if(reader.usbCtrl(Msg,0x80,6,0x200,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x14,Debug._LINE_(),rType.toString());
			    break;
			    
		}
			// The labeled block lets the first mismatch skip vok = true without returning from the
			// method.
			bat:
		{
		    if ( success == 1) {
		        
		        for ( int b=0;b<93;b++) {
		            if(Msg[b]!=c_desc[b]) 
		            {
		                String t = Integer.toString(b);
		                Debug.recErrString((byte)0x14,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		                break bat;
		            }
		        }
		        vok = true;
		    }
		}
        
	    // The clock and rate tables are requested only after the descriptor matched, and each
	    // makes its own USB transfer, so a fully passing check costs three transfers.
	    if (vok)
	    {
	        // verify clock table
	
	        vok = false;
	        
			if (verifyClockA(reader))
			{
			    // verify rate table
				if(verifyRateA(reader))
			    {
			        vok = true;
			    }
	        }
	
	    }
	
	    return vok;				
		
	}

	/** verify ccid clock table vs correct one.  */ 
	private static boolean verifyClockA(HardwareInterface reader)
	{
	    // Same request, length and expected bytes as verifyClockTable, but failures are logged
	    // with code 0x14.
	    boolean vok=false;
		    
		byte[] c_clk = new byte[]{(byte)0x74,0x0E,0x00,0x00};
		  
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    MsgLen[0] = 4;
	        	    
		int success=0;
		HWType rType;
		rType = reader.getHWType();
		switch(rType){
			case eUSB:
		       if(reader.usbCtrl(Msg,0xA1,2,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x14,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    for ( int b=0;b<4;b++) {
		       if(Msg[b]!=c_clk[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x14,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
		
	    return vok;
		
	}
	/** verify ccid rate table vs correct one.  */ 
	private static boolean verifyRateA(HardwareInterface reader)	
	{
		    
		// Same request and 212-byte length as verifyRateTable, with failures logged with code
		// 0x14.
		boolean vok=false;
		byte[] c_rat = new byte[]{
			   0x0F,0x07,0x00,0x00,(byte)0xC5,0x07,0x00,0x00,
			   0x69,0x09,0x00,0x00,(byte)0xB7,
			   0x09,0x00,0x00,(byte)0xF3,
			   0x0C,0x00,0x00,(byte)0x1D,0x0E,0x00,0x00,(byte)0x8A,0x0F,0x00,0x00,
			   (byte)0xD2,0x12,0x00,0x00,0x6D,0x13,0x00,0x00,(byte)0xE7,
			   0x19,0x00,0x00,0x3B,0x1C,0x00,0x00,
			   0x15,0x1F,0x00,0x00,(byte)0xA3,0x25,0x00,0x00,(byte)0xDA,0x26,0x00,
			   0x00,(byte)0xCE,0x33,0x00,0x00,0x75,0x38,0x00,0x00,0x2A,0x3E,0x00,
			   0x00,0x47,0x4B,0x00,0x00,(byte)0xB4,0x4D,0x00,0x00,(byte)0xB0,
			   0x54,0x00,0x00,0x3F,0x5D,0x00,0x00,(byte)0x9B,
			   0x67,0x00,0x00,(byte)0xEA,0x70,0x00,0x00,(byte)0x8F,0x74,0x00,
			   0x00,0x54,0x7C,0x00,0x00,0x25,(byte) 0x8D,0x00,0x00,(byte)0x8E,
			   (byte)0x96,0x00,0x00,0x69,(byte)0x9B,0x00,0x00,0x5F,(byte) 0xA9,
			   0x00,0x00,0x31,(byte)0xBC,0x00,0x00,0x43,(byte)0xC2,0x00,0x00,
			   0x37,(byte)0xCF,0x00,0x00,(byte)0xD5,(byte)0xE1,0x00,0x00,0x1D,
			   (byte) 0xE9,0x00,0x00,(byte) 0xA8,(byte)0xF8,0x00,0x00,
			   0x04,0x03,0x01,0x00,0x4A,0x1A,0x01,0x00,
			   0x1B,0x2D,0x01,0x00,(byte)0xD2,0x36,0x01,0x00,(byte)0xBF,
			   0x52,0x01,0x00,0x62,0x78,0x01,0x00,(byte) 0x86,(byte)0x84,
			   0x01,0x00,0x6D,(byte)0x9E,0x01,0x00,(byte) 0xA9,(byte)0xC3,
			   0x01,0x00,0x3B,(byte)0xD2,0x01,0x00,
			   0x08,0x06,0x02,0x00,(byte)0x93,0x34,0x02,0x00,0x37,
			   0x5A,0x02,0x00,(byte)0xA4,0x6D,0x02,0x00,0x0D,0x09,0x03,
			   0x00,(byte) 0xDA,0x3C,0x03,0x00,0x52,(byte)0x87,0x03,0x00,
			   0x48,(byte) 0xDB,0x04,0x00
		
		} ;
		  
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    // Must stay equal to the length of c_rat and the loop bound, or the comparison reads bytes
	    // that were never requested.
	    MsgLen[0] = 212;
	    
	        	    
		int success=0;
		HWType rType;
		rType = reader.getHWType();
		switch(rType){
			case eUSB:
		       if(reader.usbCtrl(Msg,0xA1,3,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x14,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    for ( int b=0;b<212;b++) {
		       if(Msg[b]!=c_rat[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x14,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
	

		
		return vok;
		
	}
	 
	
	/** verify Descriptor vs correct ones. */ 
	protected static boolean verifyDescriptorB(HardwareInterface hi)	
	{
	    // Same flow as verifyDescriptorA, but with its own expected descriptor, verifyClockB,
	    // verifyRateB and error code 0x15.
	    boolean vok=false;
		byte c_desc[] = new byte[] {
			9,2,93,0,1,1,0,(byte)0x80,25,9,4,0,0,3,0x0B,0,0,0,0x36,0x21,
			0,1,0,3,3,0,0,0,0x74,0x0E,0,0,0x74,0x0E,0,0,1,(byte)0xDA,0x26,0,0,
			(byte)0x48,(byte)0xDB,4,0,0x35,(byte)0xFE,0,0,0,7,
			0,0,0,0,0,0,0,(byte)0xBE,4,4,0,16,1,0,0,
			(byte)0xFF,(byte)0xFF,0,0,0,1,7,5,(byte)0x81,3,4,0,32,7,5,2,2,0x10,0,0,
			7,5,(byte)0x83,2,0x10,0,0
		} ;

		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    // A wrong length here changes what is compared, because the loop always checks 93 bytes.
	    MsgLen[0] = 93;
	        	    

		int success=0;
		HWType rType;
		rType = hi.getHWType();
		switch(rType){
			case eUSB:
		       if(hi.usbCtrl(Msg,0x80,6,0x200,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x15,Debug._LINE_(),rType.toString());
			    break;
			    
		}
			bat:
		{
		    if ( success == 1) {
		        
		        for ( int b=0;b<93;b++) {
		            if(Msg[b]!=c_desc[b]) 
		            {
		                String t = Integer.toString(b);
		                Debug.recErrString((byte)0x15,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		                break bat;
		            }
		        }
		        vok = true;
		    }
		}
        
	    if (vok)
	    {
	        // verify clock table
	
	        vok = false;
	        
			if (verifyClockB(hi))
			{
			    // verify rate table
				if(verifyRateB(hi))
			    {
			        vok = true;
			    }
	        }
	
	    }
	
	    return vok;				
		
	}

	/** verify ccid clock table vs correct one.  */ 
	private static boolean verifyClockB(HardwareInterface hi)	
	{
	    // Clock check for the B chain; it is identical to verifyClockA except for log code 0x15.
	    boolean vok=false;
		    
		byte[] c_clk = new byte[]{(byte)0x74,0x0E,0x00,0x00};
		  
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    MsgLen[0] = 4;
	        	    
		int success=0;
		HWType rType;
		rType = hi.getHWType();
		switch(rType){
			case eUSB:
		       if(hi.usbCtrl(Msg,0xA1,2,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x15,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    for ( int b=0;b<4;b++) {
		       if(Msg[b]!=c_clk[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x15,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
		
	    return vok;
		
	}
	/** verify ccid rate table vs correct one.  */ 
	private static boolean verifyRateB(HardwareInterface hi)	
	{
		    
		// Rate check for the B chain, logging with code 0x15.
		boolean vok=false;
		byte[] c_rat = new byte[]{
			   0x0F,0x07,0x00,0x00,(byte)0xC5,0x07,0x00,0x00,
			   0x69,0x09,0x00,0x00,(byte)0xB7,
			   0x09,0x00,0x00,(byte)0xF3,
			   0x0C,0x00,0x00,(byte)0x1D,0x0E,0x00,0x00,(byte)0x8A,0x0F,0x00,0x00,
			   (byte)0xD2,0x12,0x00,0x00,0x6D,0x13,0x00,0x00,(byte)0xE7,
			   0x19,0x00,0x00,0x3B,0x1C,0x00,0x00,
			   0x15,0x1F,0x00,0x00,(byte)0xA3,0x25,0x00,0x00,(byte)0xDA,0x26,0x00,
			   0x00,(byte)0xCE,0x33,0x00,0x00,0x75,0x38,0x00,0x00,0x2A,0x3E,0x00,
			   0x00,0x47,0x4B,0x00,0x00,(byte)0xB4,0x4D,0x00,0x00,(byte)0xB0,
			   0x54,0x00,0x00,0x3F,0x5D,0x00,0x00,(byte)0x9B,
			   0x67,0x00,0x00,(byte)0xEA,0x70,0x00,0x00,(byte)0x8F,0x74,0x00,
			   0x00,0x54,0x7C,0x00,0x00,0x25,(byte) 0x8D,0x00,0x00,(byte)0x8E,
			   (byte)0x96,0x00,0x00,0x69,(byte)0x9B,0x00,0x00,0x5F,(byte) 0xA9,
			   0x00,0x00,0x31,(byte)0xBC,0x00,0x00,0x43,(byte)0xC2,0x00,0x00,
			   0x37,(byte)0xCF,0x00,0x00,(byte)0xD5,(byte)0xE1,0x00,0x00,0x1D,
			   (byte) 0xE9,0x00,0x00,(byte) 0xA8,(byte)0xF8,0x00,0x00,
			   0x04,0x03,0x01,0x00,0x4A,0x1A,0x01,0x00,
			   0x1B,0x2D,0x01,0x00,(byte)0xD2,0x36,0x01,0x00,(byte)0xBF,
			   0x52,0x01,0x00,0x62,0x78,0x01,0x00,(byte) 0x86,(byte)0x84,
			   0x01,0x00,0x6D,(byte)0x9E,0x01,0x00,(byte) 0xA9,(byte)0xC3,
			   0x01,0x00,0x3B,(byte)0xD2,0x01,0x00,
			   0x08,0x06,0x02,0x00,(byte)0x93,0x34,0x02,0x00,0x37,
			   0x5A,0x02,0x00,(byte)0xA4,0x6D,0x02,0x00,0x0D,0x09,0x03,
			   0x00,(byte) 0xDA,0x3C,0x03,0x00,0x52,(byte)0x87,0x03,0x00,
			   0x48,(byte) 0xDB,0x04,0x00
		
		} ;
		  
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    MsgLen[0] = 212;
	    
	        	    
		int success=0;
		HWType rType;
		rType = hi.getHWType();
		switch(rType){
			case eUSB:
		       if(hi.usbCtrl(Msg,0xA1,3,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x15,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    for ( int b=0;b<212;b++) {
		       if(Msg[b]!=c_rat[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x15,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
	

		
		return vok;
		
	}
	/** verify Descriptor vs correct ones. */ 
	protected static boolean verifyDescriptorC(HardwareInterface hi)	
	{
	    // Same flow as verifyDescriptorA, but with its own expected descriptor, verifyClockC,
	    // verifyRateC and error code 0x16.
	    boolean vok=false;
		byte c_desc[] = new byte[] {
			9,2,93,0,1,1,0,(byte)0x80,25,9,4,0,0,3,0x0B,0,0,0,0x36,0x21,
			0,1,1,3,3,0,0,0,0x74,0x0E,0,0,0x74,0x0E,0,0,1,(byte)0xDA,0x26,0,0,
			(byte)0x48,(byte)0xDB,4,0,0x35,(byte)0xFE,0,0,0,7,
			0,0,0,0,0,0,0,(byte)0xBE,4,4,0,16,1,0,0,
			(byte)0xFF,(byte)0xFF,0,0,0,1,7,5,(byte)0x81,3,4,0,32,7,5,2,2,0x10,0,0,
			7,5,(byte)0x83,2,0x10,0,0
		} ;

		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    MsgLen[0] = 93;
	        	    

		int success=0;
		HWType rType;
		rType = hi.getHWType();
		switch(rType){
			case eUSB:
		       if(hi.usbCtrl(Msg,0x80,6,0x200,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x16,Debug._LINE_(),rType.toString());
			    break;
			    
		}
			bat:
		{
		    if ( success == 1) {
		        
		        for ( int b=0;b<93;b++) {
		            if(Msg[b]!=c_desc[b]) 
		            {
		                String t = Integer.toString(b);
		                Debug.recErrString((byte)0x16,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		                break bat;
		            }
		        }
		        vok = true;
		    }
		}
        
	    if (vok)
	    {
	        // verify clock table
	
	        vok = false;
	        
			if (verifyClockC(hi))
			{
			    // verify rate table
				if(verifyRateC(hi))
			    {
			        vok = true;
			    }
	        }
	
	    }
	
	    return vok;				
		
	}

	/** verify ccid clock table vs correct one.  */ 
	private static boolean verifyClockC(HardwareInterface hi)	
	{
	    // Clock check for the C chain, logging with code 0x16.
	    boolean vok=false;
		    
		byte[] c_clk = new byte[]{(byte)0x74,0x0E,0x00,0x00};
		  
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    MsgLen[0] = 4;
	        	    
		int success=0;
		HWType rType;
		rType = hi.getHWType();
		switch(rType){
			case eUSB:
		       if(hi.usbCtrl(Msg,0xA1,2,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x16,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    for ( int b=0;b<4;b++) {
		       if(Msg[b]!=c_clk[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x16,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
		
	    return vok;
		
	}
	
	/** verify ccid rate table vs correct one.*/ 
	private static boolean verifyRateC(HardwareInterface hi)	
	{
		    
		// Rate check for the C chain, logging with code 0x16.
		boolean vok=false;
		byte[] c_rat = new byte[]{
			   0x0F,0x07,0x00,0x00,(byte)0xC5,0x07,0x00,0x00,
			   0x69,0x09,0x00,0x00,(byte)0xB7,
			   0x09,0x00,0x00,(byte)0xF3,
			   0x0C,0x00,0x00,(byte)0x1D,0x0E,0x00,0x00,(byte)0x8A,0x0F,0x00,0x00,
			   (byte)0xD2,0x12,0x00,0x00,0x6D,0x13,0x00,0x00,(byte)0xE7,
			   0x19,0x00,0x00,0x3B,0x1C,0x00,0x00,
			   0x15,0x1F,0x00,0x00,(byte)0xA3,0x25,0x00,0x00,(byte)0xDA,0x26,0x00,
			   0x00,(byte)0xCE,0x33,0x00,0x00,0x75,0x38,0x00,0x00,0x2A,0x3E,0x00,
			   0x00,0x47,0x4B,0x00,0x00,(byte)0xB4,0x4D,0x00,0x00,(byte)0xB0,
			   0x54,0x00,0x00,0x3F,0x5D,0x00,0x00,(byte)0x9B,
			   0x67,0x00,0x00,(byte)0xEA,0x70,0x00,0x00,(byte)0x8F,0x74,0x00,
			   0x00,0x54,0x7C,0x00,0x00,0x25,(byte) 0x8D,0x00,0x00,(byte)0x8E,
			   (byte)0x96,0x00,0x00,0x69,(byte)0x9B,0x00,0x00,0x5F,(byte) 0xA9,
			   0x00,0x00,0x31,(byte)0xBC,0x00,0x00,0x43,(byte)0xC2,0x00,0x00,
			   0x37,(byte)0xCF,0x00,0x00,(byte)0xD5,(byte)0xE1,0x00,0x00,0x1D,
			   (byte) 0xE9,0x00,0x00,(byte) 0xA8,(byte)0xF8,0x00,0x00,
			   0x04,0x03,0x01,0x00,0x4A,0x1A,0x01,0x00,
			   0x1B,0x2D,0x01,0x00,(byte)0xD2,0x36,0x01,0x00,(byte)0xBF,
			   0x52,0x01,0x00,0x62,0x78,0x01,0x00,(byte) 0x86,(byte)0x84,
			   0x01,0x00,0x6D,(byte)0x9E,0x01,0x00,(byte) 0xA9,(byte)0xC3,
			   0x01,0x00,0x3B,(byte)0xD2,0x01,0x00,
			   0x08,0x06,0x02,0x00,(byte)0x93,0x34,0x02,0x00,0x37,
			   0x5A,0x02,0x00,(byte)0xA4,0x6D,0x02,0x00,0x0D,0x09,0x03,
			   0x00,(byte) 0xDA,0x3C,0x03,0x00,0x52,(byte)0x87,0x03,0x00,
			   0x48,(byte) 0xDB,0x04,0x00
		
		} ;
		  
		byte[] Msg = new byte[255];		        	     
		int[]  MsgLen = new int[1];
		    
	    MsgLen[0] = 212;
	    
	        	    
		int success=0;
		HWType rType;
		rType = hi.getHWType();
		switch(rType){
			case eUSB:
		       if(hi.usbCtrl(Msg,0xA1,3,0,0,MsgLen)){
		       	 success = 1;
		         }
		        break;
			default:
				Debug.recErrString((byte)0x16,Debug._LINE_(),rType.toString());
			    break;
			    
		}
		
		
		if ( success == 1) {
					        
		    for ( int b=0;b<212;b++) {
		       if(Msg[b]!=c_rat[b])
		       {
		            String t = Integer.toString(b);
		            Debug.recErrString((byte)0x16,Debug._LINE_(),t,Integer.toHexString(Msg[b]&0xff));

		            return false;
		        }
		        
		        vok = true;
		    }
		}
	

		
		return vok;
		
	}
	
	/**
	 * Picks the check by testID. 0x9522, 0x9525 and 0x9526 run the A, B and C chains, 0x9520 has
	 * its own path, and any other ID returns false without contacting the reader.
	 */
	protected static boolean verifyByCode(HardwareInterface reader, int testID)	
	{

		boolean vok=false;	
		switch(testID){
		case 0x9520: 
		    // For 0x9520, a passing CcidCommander.verifyDescriptor ends the check at once. The
		    // block below runs its own descriptor, clock and rate comparison only when that call
		    // returns false.
		    if(CcidCommander.verifyDescriptor(reader))
		    {
                vok = true;
			    break;
		    }
			
			// otherwise check descriptor, clock and rate tables here
		{				

			byte c_desc[] = new byte[]{
			   9,2,0x5D,0,1,1,0,(byte)0x80,0x19,9,4,0,0,3,0x0B,0,0,0,
			   0x36,0x21,0,1,0,3,3,0,0,0,0x74,0x0E,0,0,0x74,0x0E,0,0,1,
			   (byte)0xDA,0x26,0,0,(byte)0x48,(byte)0xDB,4,0,0x35,
			   (byte)0xFE,0,0,0,7,0,0,0,0,0,0,0,(byte)0xBE,4,2,0,15,1,
			   0,0,(byte)0xFF,(byte)0xFF,0,0,0,1,7,5,(byte)0x81,3,
			   4,0,32,7,5,2,2,0x10,0,0,7,5,(byte)0x83,2,0x10,0,0 };

			byte[] Msg = new byte[255];		        	     
		    int[]  MsgLen = new int[1];
		    
		    MsgLen[0] = 93;
		    // These locals hold the same GET_DESCRIPTOR parameters that the A, B and C methods
		    // pass as literals.
		    int Type = 0x80;  
		    byte Request = (byte)0x06;  
		    int Value = 0x200; 
		    byte Index = 0; 
		    
		    // res stays true unless a byte mismatches; the break inside the loop leaves only the
		    // for loop, not the switch.
		    boolean res=true;	    
		    int j=0;

			int success=0;
			HWType rType;
			rType = reader.getHWType();
			switch(rType){
				case eUSB:
			       if(reader.usbCtrl(Msg,Type,Request,Value,Index,MsgLen)){
			       	 success = 1;
			         }
			        break;
				default:
					Debug.recErrString((byte)0x12,Debug._LINE_(),rType.toString());
				    break;
			}
						
			// A failed transfer or a non-USB reader skips everything in this branch, and vok stays
			// false.
			if(success == 1)
			{
			    for (j=0;j<93;j++)
			    {
			        if (Msg[j] != c_desc[j])
			        {			          
			            String t = Integer.toString(j);
			            Debug.recErrString((byte)0x12,Debug._LINE_(),t,Integer.toHexString(Msg[j]&0xff));
			            res = false;
			            break;
			        }
			    }
			
			    if (res == true)
			    {
			       // verify clock table
			       boolean rs=false;
				   // verifyClockTable and verifyRateTable log with code 0x12, the same code as the
				   // descriptor errors on this path.
				   if(verifyClockTable(reader))
				   {
					   //verify rate table
					   if(verifyRateTable(reader))
				       {
					       rs=true;
				       }
				   }
				   
			       vok = rs;

			       break;
			    }
			}
		
			// Needed even though the passing path breaks earlier. Without it, a mismatched
			// descriptor or failed transfer would fall through into case 0x9522 and run
			// verifyDescriptorA.
			break;
		}

		case 0x9522: 
			vok = verifyDescriptorA(reader);  
			break;

		case 0x9525: 
			vok = verifyDescriptorB(reader);  
			break;
		    
		case 0x9526:
			vok = verifyDescriptorC(reader);  
			break;
		}
		// vok starts false, so an ID matched by no case returns false.
		return vok;
				

	}	

	
}//end class
