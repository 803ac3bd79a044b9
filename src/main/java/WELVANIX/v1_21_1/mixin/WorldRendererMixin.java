package WELVANIX.v1_21_1.mixin;

import WELVANIX.v1_21_1.PingRenderState;

import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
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

    @Inject(method = "method_22710(Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lnet/minecraft/class_757;Lnet/minecraft/class_765;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At("HEAD"))
    private void pingvisualiser$captureFrame(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f positionMatrix,
            Matrix4f projectionMatrix, CallbackInfo ci) {
        PingRenderState.camera = camera;
        // Copied, as the game reuses these matrices after the pass.
        PingRenderState.positionMatrix.set(positionMatrix);
        PingRenderState.projectionMatrix.set(projectionMatrix);
    }
}
