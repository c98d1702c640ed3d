package brisato.hw;

/** The reader's transport, handed in by the caller. */
public interface HardwareInterface {

    /** Sends the first len bytes of buf; 0 when sent. */
    int Tx(byte[] buf, int len);

    /** Receives into buf; size[0] is the room on entry and the bytes received on return; 0 when received. */
    int Rx(byte[] buf, int[] size);

    HWType getHWType();

    /** A USB control transfer into buf; len[0] is the length asked for and, on return, the length read. */
    boolean usbCtrl(byte[] buf, int requestType, int request, int value, int index, int[] len);
}
