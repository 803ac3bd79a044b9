package net.minecraft;

/** Stand-in for the game's MinecraftClient (class_310): the one client and the parts of it the mod reads. */
public class class_310 {

    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_327 field_1772 = new class_327();
    private final class_634 networkHandler = new class_634();
    private final class_1041 window;

    /** Stand-in start of the client: it becomes the instance that method_1551 returns. */
    public class_310(class_1041 window) {
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1041 method_22683() {
        return window;
    }
}
