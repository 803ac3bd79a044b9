package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for the game's TextRenderer (class_327). It measures text as the default font does for
 * plain letters (6 per character, 4 per space) and, in place of drawing, records each text drawn
 * and where it lands on screen.
 */
public class class_327 {

    public final int field_2000 = 9;

    /** Stand-in record of the texts drawn since the start last cleared it. */
    public final List<Drawn> drawn = new ArrayList<>();

    /** A drawn text: its string, its colour as 0xRRGGBB, its screen point and its scale. */
    public record Drawn(String string, int rgb, float x, float y, float scale) {
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.string());
    }

    public int method_1727(String string) {
        int width = 0;
        for (int i = 0; i < string.length(); i++) {
            width += string.charAt(i) == ' ' ? 4 : 6;
        }
        return width;
    }

    /** Draws with shadow under the top matrix of the stack; returns the end x. */
    public int method_30881(class_4587 matrices, class_2561 text, float x, float y, int color) {
        Matrix4f matrix = matrices.topMatrix();
        Vector3f at = matrix.transformPosition(x, y, 0f, new Vector3f());
        record(text, color, at.x, at.y, matrix.getScale(new Vector3f()).x);
        return (int) x + method_27525(text);
    }

    /**
     * Stand-in for the drawing itself: records the text at screen point (screenX, screenY) with
     * the given scale. The style's colour wins over the colour argument, as in the game.
     */
    public void record(class_2561 text, int color, float screenX, float screenY, float scale) {
        class_5251 styleColor = text.style().color();
        int rgb = styleColor != null ? styleColor.rgb() : color & 0xFFFFFF;
        drawn.add(new Drawn(text.string(), rgb, screenX, screenY, scale));
    }
}
