package WELVANIX.v1_18_2;

import WELVANIX.legacyjoml.Matrix4f;

import java.nio.FloatBuffer;

import net.minecraft.class_1159;
import net.minecraft.class_4184;

/**
 * Shares the render-space camera state with the HUD pass.
 */
public final class PingRenderState {

    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    public static class_4184 camera;

    private static final FloatBuffer LEGACY_BUFFER = FloatBuffer.allocate(16);

    private PingRenderState() {
    }

    public static void fromLegacy(Matrix4f target, class_1159 legacy) {
        // clear() resets the position and the limit. The write puts at absolute indices and leaves
        // the position at 0, where target reads from.
        LEGACY_BUFFER.clear();
        legacy.method_4932(LEGACY_BUFFER);
        target.set(LEGACY_BUFFER);
    }
}
