package brisato.ccid;

/** A link that carries whole reader messages. */
public interface MessageLink {

    boolean write(byte[] buf, int len);

    /** Reads one message into buf; size[0] is the room on entry and the bytes read on return. */
    boolean read(byte[] buf, int[] size);
}
