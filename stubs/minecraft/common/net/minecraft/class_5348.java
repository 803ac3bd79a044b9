package net.minecraft;

/** Stand-in for the game's StringVisitable (class_5348), an interface: text that can be measured. */
public interface class_5348 {

    /** Stand-in accessor: the plain string, for the text renderer's stand-in. */
    String string();
}
