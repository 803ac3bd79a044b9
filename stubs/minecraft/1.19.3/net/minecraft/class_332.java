package net.minecraft;

/** Stand-in for the game's DrawContext (class_332) of 1.20 - 1.21.5, whose matrices are a MatrixStack. */
public class class_332 {

    private final class_4587 matrices = new class_4587();

    public class_4587 method_51448() {
        return matrices;
    }

    /** Draws with shadow under the top matrix; returns the end x. */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return textRenderer.method_30881(matrices, text, x, y, color);
    }
}
