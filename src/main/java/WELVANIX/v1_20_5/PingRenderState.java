package WELVANIX.v1_20_5;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Camera and matrix state of the current frame, shared with the HUD ping
 * renderer.
 */
public final class PingRenderState {
    /** The world position matrix the level was rendered with this frame. */
    public static final Matrix4f positionMatrix = new Matrix4f();
    /** The projection matrix the level was rendered with this frame. */
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /** The camera of the current frame. */
    public static class_4184 camera;

    /**
     * Holds only static state, so the constructor is private. camera stays null until something
     * assigns it, and the HUD renderer skips drawing while it is null.
     */
    private PingRenderState() {
    }
}
