package WELVANIX.v1_21_7.mixin;

import WELVANIX.v1_21_7.PingRenderState;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the camera and the matrices the world is drawn with, for the HUD pass later in the same
 * frame.
 */
@Mixin(class_761.class)
public abstract class WorldRendererMixin {

    @Inject(method = "method_22710(Lnet/minecraft/class_9922;Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V",
            at = @At("HEAD"))
    private void pingvisualiser$captureFrame(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            Matrix4f positionMatrix, Matrix4f projectionMatrix, GpuBufferSlice fog, Vector4f fogColor,
            boolean renderSky, CallbackInfo ci) {
        PingRenderState.camera = camera;
        // Copied, as the game reuses these matrices after the pass.
        PingRenderState.positionMatrix.set(positionMatrix);
        PingRenderState.projectionMatrix.set(projectionMatrix);
    }
}
