/*
 * Static camera and matrices read each frame by the HUD ping renderer.
 */
package WELVANIX.v1_21;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

public final class PingRenderState {
    public static final Matrix4f positionMatrix = new Matrix4f();
    public static final Matrix4f projectionMatrix = new Matrix4f();
    /**
     * Null skips all labels.
     */
    public static class_4184 camera;

    private PingRenderState() {
    }
}
