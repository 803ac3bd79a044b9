package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

/** Stand-in for the game's MatrixStack (class_4587) of 1.18 - 1.19.2, whose entries hold a class_1159. */
public class class_4587 {

    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new class_1159(new Matrix4f())));
    }

    public void method_22903() {
        stack.addLast(new class_4665(new class_1159(topMatrix())));
    }

    public void method_22909() {
        stack.removeLast();
    }

    public void method_22904(double x, double y, double z) {
        topMatrix().translate((float) x, (float) y, (float) z);
    }

    public void method_22905(float x, float y, float z) {
        topMatrix().scale(x, y, z);
    }

    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** Stand-in accessor: the live position matrix on top, for the text renderer and the start. */
    public Matrix4f topMatrix() {
        return stack.getLast().position.matrix;
    }

    /** Stand-in for the game's MatrixStack.Entry. */
    public static final class class_4665 {

        private final class_1159 position;

        class_4665(class_1159 position) {
            this.position = position;
        }

        public class_1159 method_23761() {
            return position;
        }
    }
}
