package WELVANIX.v1_19_2;

import WELVANIX.legacyjoml.Matrix4f;

import java.nio.FloatBuffer;

import net.minecraft.class_1159;
import net.minecraft.class_4184;

/**
 * Render state shared with the HUD mixin, which uses these matrices and the
 * camera for its world-to-screen projection.
 *
 * <p>Minecraft 1.19.2 exposes matrices as {@code class_1159}, while the
 * projection math needs a JOML {@code Matrix4f}; {@link #fromLegacy} converts
 * between the two.
 */
public final class PingRenderState {
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    public static class_4184 camera;

    /**
     * Sized for exactly one 4x4 matrix and shared by every call, so conversions must not run
     * concurrently.
     */
    private static final FloatBuffer LEGACY_BUFFER = FloatBuffer.allocate(16);

    private PingRenderState() {
    }

    /**
     * Converts a legacy {@code class_1159} matrix into a JOML matrix by
     * writing it to a float buffer and reading that buffer back.
     */
    public static void fromLegacy(Matrix4f target, class_1159 legacy) {
        // Clear before writing. The write puts at absolute indices and leaves the position at 0, so
        // set reads the matrix from the start; a flip here would set the limit to 0.
        LEGACY_BUFFER.clear();
        legacy.method_4932(LEGACY_BUFFER);
        target.set(LEGACY_BUFFER);
    }
}
