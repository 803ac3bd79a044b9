package WELVANIX.v1_21_4;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

/**
 * Camera and position/projection matrices shared with the HUD ping renderer, which
 * uses them to project world positions onto the screen.
 */
public final class PingRenderState {
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /**
     * While null, the HUD ping renderer returns without drawing anything.
     */
    public static class_4184 camera;

    private PingRenderState() {
    }
}
