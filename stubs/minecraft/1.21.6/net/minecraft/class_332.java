package net.minecraft;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Stand-in for the game's DrawContext (class_332) from 1.21.6, whose matrices are a JOML Matrix3x2fStack. */
public class class_332 {

    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** Draws with shadow under the current matrix. */
    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        Vector2f at = matrices.transformPosition(x, y, new Vector2f());
        textRenderer.record(text, color, at.x, at.y, (float) Math.hypot(matrices.m00(), matrices.m01()));
    }
}
