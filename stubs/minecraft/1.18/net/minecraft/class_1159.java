package net.minecraft;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;

/** Stand-in for the game's Matrix4f (class_1159) of 1.18 - 1.19.2; JOML does its math here. */
public final class class_1159 {

    final Matrix4f matrix;

    /** Stand-in constructor for the start: a copy of a JOML matrix. */
    public class_1159(Matrix4f matrix) {
        this.matrix = new Matrix4f(matrix);
    }

    /** Writes column-major with absolute puts (index column * 4 + row), so the position stays. */
    public void method_4932(FloatBuffer buffer) {
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                buffer.put(column * 4 + row, matrix.get(column, row));
            }
        }
    }
}
