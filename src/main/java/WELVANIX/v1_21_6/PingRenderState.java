package WELVANIX.v1_21_6;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Shared camera and matrices used by {@link WELVANIX.v1_21_6.mixin.InGameHudMixin}
 * to project world positions onto the HUD.
 */
public final class PingRenderState {
    /**
     * Final and mutated in place, so these instances are the ones the HUD render reads each frame.
     */
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /**
     * Stays null until assigned; the HUD render draws nothing while it is null.
     */
    public static class_4184 camera;

    private PingRenderState() {
    }
}
