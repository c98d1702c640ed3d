package brisato.hw;

/** The kind of transport a reader is attached by. */
public enum HWType {
    eUSB
}
