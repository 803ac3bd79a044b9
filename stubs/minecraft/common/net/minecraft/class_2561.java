package net.minecraft;

/** Stand-in for the game's Text (class_2561), an interface: a string with a style. */
public interface class_2561 extends class_5348 {

    /** Text.of: a plain literal with the empty style. */
    static class_2561 method_30163(String string) {
        return new class_5250(string, class_2583.field_24360);
    }

    /** copy (1.19 on) or shallowCopy (before): both keep the string and the style. */
    class_5250 method_27661();

    /**
     * copy before 1.19, copyContentOnly from 1.19. They differ only on styled text; this stand-in
     * keeps the style, as copy does.
     */
    class_5250 method_27662();

    /** Stand-in accessor: the style, whose colour the text renderer's stand-in records. */
    class_2583 style();
}
