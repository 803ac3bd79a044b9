package net.minecraft;

/** Stand-in for the game's Window (class_1041): a framebuffer and its GUI scale. */
public class class_1041 {

    private final int framebufferWidth;
    private final int framebufferHeight;
    private final double scaleFactor;

    public class_1041(int framebufferWidth, int framebufferHeight, double scaleFactor) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.scaleFactor = scaleFactor;
    }

    /** GUI-scaled width, rounded up as the game does. */
    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(framebufferHeight / scaleFactor);
    }
}
