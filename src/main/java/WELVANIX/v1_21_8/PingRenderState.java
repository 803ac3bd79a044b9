package WELVANIX.v1_21_8;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Shared state for the ping labels: the world-space position matrix, the projection matrix
 * and the camera of the frame being rendered. {@code camera} is null until it has been set.
 */
public final class PingRenderState {
    /**
     * The references are final, so these matrices can only change through in-place mutation.
     */
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    public static class_4184 camera;

    private PingRenderState() {
    }
}
