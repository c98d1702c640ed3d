package brisato.debug;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Records the reader layer's steps and error codes, by module and source line. */
public final class Debug {
    private static final Logger LOG = Logger.getLogger("brisato");

    private Debug() {
    }

    /** The source line of the caller. */
    public static int _LINE_() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    /** Records code for the module at the line and returns it. */
    public static int retCode(byte module, int line, int code) {
        LOG.log(Level.FINE, "module {0} line {1}: return {2}", new Object[]{module, line, code});
        return code;
    }

    /** Records the values for the module at the line. */
    public static void recErrString(byte module, int line, Object... values) {
        LOG.log(Level.FINE, "module {0} line {1}: {2}", new Object[]{module, line, Arrays.toString(values)});
    }
}
