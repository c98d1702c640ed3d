package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brisato.hw.SimulatedReader;

import org.junit.Test;

public class CcidDescriptorTest {
    private static final byte[] RECORD = {0x01, (byte) 0xC0, 0x3B, (byte) 0xC1, 0x0A, (byte) 0xB0, 0x30, 0x21, 0x07};

    /** The descriptor of a reader model: bytes 22, 60 and 62 tell the models apart. */
    private static SimulatedReader model(int b22, int b60, int b62, String clock, String rates) {
        byte[] descriptor = SimulatedReader.hex(SimulatedReader.DESCRIPTOR);
        descriptor[22] = (byte) b22;
        descriptor[60] = (byte) b60;
        descriptor[62] = (byte) b62;
        return new SimulatedReader(descriptor, SimulatedReader.hex(clock), SimulatedReader.hex(rates));
    }

    private static SimulatedReader model(int b22, int b60, int b62) {
        return model(b22, b60, b62, SimulatedReader.CLOCK, SimulatedReader.RATES);
    }

    @Test
    public void genuineReaderIsRecognised() {
        SimulatedReader reader = new SimulatedReader();
        assertTrue(CcidCommander.verifyDescriptor(reader));
        assertTrue(CcidDescriptor.verifyByCode(reader, 0x9520));
        assertTrue(CcidDescriptor.verifyByCode(model(0, 2, 0x0F), 0x9520));
        assertTrue(CcidDescriptor.verifyByCode(model(1, 2, 0x0F), 0x9522));
        assertTrue(CcidDescriptor.verifyByCode(reader, 0x9525));
        assertTrue(CcidDescriptor.verifyByCode(model(1, 4, 0x10), 0x9526));
    }

    @Test
    public void wrongDescriptorClockOrRateTableIsRefused() {
        String badClock = "750E0000";
        String badRates = "FF" + SimulatedReader.RATES.substring(2);
        int[][] models = {{0x9520, 0, 2, 0x0F}, {0x9522, 1, 2, 0x0F}, {0x9525, 0, 4, 0x10}, {0x9526, 1, 4, 0x10}};
        for (int[] m : models) {
            assertFalse(CcidDescriptor.verifyByCode(model(m[1] ^ 1, m[2], m[3]), m[0]));
            assertFalse(CcidDescriptor.verifyByCode(model(m[1], m[2], m[3], badClock, SimulatedReader.RATES), m[0]));
            assertFalse(CcidDescriptor.verifyByCode(model(m[1], m[2], m[3], SimulatedReader.CLOCK, badRates), m[0]));
        }
        assertFalse(CcidCommander.verifyDescriptor(model(0, 4, 0x10, badClock, SimulatedReader.RATES)));
        assertFalse(CcidDescriptor.verifyByCode(new SimulatedReader(), 0x9521));
    }

    @Test
    public void recordIsParsed() {
        CcidDescriptor descriptor = new CcidDescriptor();
        descriptor.loadDescriptor(RECORD, RECORD.length);
        assertArrayEquals(RECORD, descriptor.getRawData());
        assertEquals("01 C0 3B C1 0A B0 30 21 07 ", descriptor.getHexDump());
        assertEquals(0x3B, descriptor.typeCode);
        assertEquals(1, descriptor.modeFlag);
        assertEquals(0x0A, descriptor.subCode);
        assertEquals(0x30, descriptor.classCode);
        assertEquals(0x21, descriptor.protocolCode);
    }

    @Test
    public void emptyLoadKeepsTheRecordAndResetClearsIt() {
        CcidDescriptor descriptor = new CcidDescriptor();
        descriptor.loadDescriptor(RECORD, RECORD.length);
        descriptor.loadDescriptor(new byte[0], 0);
        assertArrayEquals(RECORD, descriptor.getRawData());
        descriptor.reset();
        assertNull(descriptor.getRawData());
        assertNull(descriptor.getHexDump());
    }
}
