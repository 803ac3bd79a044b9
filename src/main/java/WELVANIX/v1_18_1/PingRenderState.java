package WELVANIX.v1_18_1;

import WELVANIX.legacyjoml.Matrix4f;

import java.nio.FloatBuffer;

import net.minecraft.class_1159;
import net.minecraft.class_4184;

/**
 * Per-frame render state read by the HUD renderer mixin.
 */
public final class PingRenderState {

    /** Matrices read by InGameHudMixin each frame. */
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();

    /** Camera the HUD pass projects from. */
    public static class_4184 camera;

    private static final FloatBuffer LEGACY_BUFFER = FloatBuffer.allocate(16);

    private PingRenderState() {
    }

    /** Copies a vanilla matrix into a legacyjoml matrix. */
    public static void fromLegacy(Matrix4f target, class_1159 legacy) {
        LEGACY_BUFFER.clear();
        legacy.method_4932(LEGACY_BUFFER);
        target.set(LEGACY_BUFFER);
    }
}
