package WELVANIX.v1_20_2;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Per-frame world rendering state shared with the in-game HUD overlay, so that
 * {@code InGameHudMixin} can project world positions onto the screen.
 */
public final class PingRenderState {
    /** View matrix, combined with {@link #projectionMatrix} to project camera-relative points. */
    public static final Matrix4f positionMatrix = new Matrix4f();
    /** Projection matrix for the current frame. */
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /** Camera for the current frame; the overlay draws nothing while this is null. */
    public static class_4184 camera;

    /**
     * Holds only static fields shared between world rendering and the HUD overlay, so it is never
     * instantiated.
     */
    private PingRenderState() {
    }
}
