package WELVANIX.v1_19_4;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Camera and matrices of the current frame, read by the HUD mixin to project
 * ping labels from world space onto the screen.
 */
public final class PingRenderState {
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /**
     * Null until set; while it is null the HUD mixin skips drawing entirely.
     */
    public static class_4184 camera;

    private PingRenderState() {
    }
}
