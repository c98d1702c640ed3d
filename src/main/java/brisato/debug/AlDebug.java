package brisato.debug;

/** The debug object that the reader classes share. */
public final class AlDebug {
    private static final AlDebug INSTANCE = new AlDebug();

    private AlDebug() {
    }

    public static AlDebug getInstance() {
        return INSTANCE;
    }
}
