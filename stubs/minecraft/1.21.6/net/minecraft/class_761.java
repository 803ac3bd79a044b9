package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Stand-in for the game's WorldRenderer (class_761) from 1.21.6, one overload per descriptor: the
 * world pass the mod hooks. The world itself is not drawn; the start runs the hooks.
 */
public class class_761 {

    /** 1.21.6 - 1.21.8. */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            Matrix4f positionMatrix, Matrix4f projectionMatrix, GpuBufferSlice fog, Vector4f fogColor,
            boolean renderSky) {
    }

    /** 1.21.9 on: the third matrix is the culling projection. */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            Matrix4f positionMatrix, Matrix4f projectionMatrix, Matrix4f cullProjectionMatrix, GpuBufferSlice fog,
            Vector4f fogColor, boolean renderSky) {
    }
}
