package WELVANIX.v1_21_9;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Snapshot of the most recent world-render frame: the position and projection
 * matrices and the camera used to project world positions onto the HUD.
 */
public final class PingRenderState {
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /**
     * Null until the first world frame is captured; HUD drawing is skipped while null.
     */
    public static class_4184 camera;

    private PingRenderState() {}
}
