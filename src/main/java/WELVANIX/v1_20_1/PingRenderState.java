/*
 * Static matrices and camera that the HUD ping hook reads each frame; a null camera skips drawing.
 */
package WELVANIX.v1_20_1;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

public final class PingRenderState {

    public static final Matrix4f positionMatrix = new Matrix4f();

    public static final Matrix4f projectionMatrix = new Matrix4f();

    public static class_4184 camera;

    private PingRenderState() {}
}
