package WELVANIX.v1_20;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Per-frame render state handed from the world render to the HUD ping hook
 * ({@link WELVANIX.v1_20.mixin.InGameHudMixin}).
 */
public final class PingRenderState {

    /** Position (view) matrix from the world render. */
    public static final Matrix4f positionMatrix = new Matrix4f();

    /** Projection matrix from the world render. */
    public static final Matrix4f projectionMatrix = new Matrix4f();

    /** Camera used during the world render. Null when ping rendering is inactive. */
    public static class_4184 camera;

    /**
     * Static holder only; the private constructor blocks instances, so these fields are the one
     * copy the world render and HUD share.
     */
    private PingRenderState() {}
}
