package net.minecraft;

/** Stand-in for the game's MutableText (class_5250): text whose style can be set. */
public class class_5250 implements class_2561 {

    private final String string;
    private class_2583 style;

    class_5250(String string, class_2583 style) {
        this.string = string;
        this.style = style;
    }

    @Override
    public class_5250 method_27661() {
        // Only the string and style are copied; the game's copy also copies appended sibling
        // texts.
        return new class_5250(string, style);
    }

    @Override
    public class_5250 method_27662() {
        return new class_5250(string, style);
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String string() {
        return string;
    }

    @Override
    public class_2583 style() {
        return style;
    }
}
