package WELVANIX.v1_19_1;

import WELVANIX.legacyjoml.Matrix4f;

import java.nio.FloatBuffer;

import net.minecraft.class_1159;
import net.minecraft.class_4184;

/**
 * Render state shared with the HUD mixin, which uses these matrices and the
 * camera for its world-to-screen projection. Legacy {@code class_1159}
 * matrices are converted into the JOML matrices held here.
 */
public final class PingRenderState {
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    public static class_4184 camera;

    /**
     * One shared 16-float buffer holds a 4x4 matrix, so calls to fromLegacy must never overlap.
     */
    private static final FloatBuffer LEGACY_BUFFER = FloatBuffer.allocate(16);

    private PingRenderState() {
    }

    /** Converts a legacy {@code class_1159} into a JOML matrix. */
    public static void fromLegacy(Matrix4f target, class_1159 legacy) {
        LEGACY_BUFFER.clear();
        legacy.method_4932(LEGACY_BUFFER);
        target.set(LEGACY_BUFFER);
    }
}
