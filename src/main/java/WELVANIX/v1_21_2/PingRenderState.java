/*
 * Keeps the camera plus position and projection matrices as static shared state, which the HUD
 * mixin reads to project labels.
 */
package WELVANIX.v1_21_2;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

public final class PingRenderState {
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    public static class_4184 camera;

    private PingRenderState() {
    }
}
