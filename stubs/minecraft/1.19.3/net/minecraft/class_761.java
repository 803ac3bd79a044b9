package net.minecraft;

import org.joml.Matrix4f;

/**
 * Stand-in for the game's WorldRenderer (class_761) of 1.19.3 - 1.21.5, one overload per
 * descriptor: the world pass the mod hooks. The world itself is not drawn; the start runs the hooks.
 */
public class class_761 {

    /** 1.19.3 - 1.20.4: the view is on top of the stack. */
    public void method_22710(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline,
            class_4184 camera, class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f projectionMatrix) {
    }

    /** 1.20.5 - 1.20.6. */
    public void method_22710(float tickDelta, long limitTime, boolean renderBlockOutline, class_4184 camera,
            class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f positionMatrix, Matrix4f projectionMatrix) {
    }

    /** 1.21 - 1.21.1. */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f positionMatrix, Matrix4f projectionMatrix) {
    }

    /** 1.21.2 - 1.21.3. */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f positionMatrix, Matrix4f projectionMatrix) {
    }

    /** 1.21.4 - 1.21.5. */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            class_757 gameRenderer, Matrix4f positionMatrix, Matrix4f projectionMatrix) {
    }
}
