package WELVANIX.v1_21_10;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Latest world-render-pass matrices and camera. The HUD pass reuses the same
 * model-view and projection matrices the world was rendered with, so each
 * ping label projects onto the screen position where the player's nametag
 * sits in the 3D world.
 */
public final class PingRenderState {

    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /**
     * Stays null until assigned; the HUD hook returns early and draws nothing while it is null.
     */
    public static  class_4184 camera;

    private PingRenderState() {}

}
