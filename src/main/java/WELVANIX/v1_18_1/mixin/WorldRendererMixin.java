package WELVANIX.v1_18_1.mixin;

import WELVANIX.v1_18_1.PingRenderState;

import net.minecraft.class_1159;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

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

    @Inject(method = "method_22710(Lnet/minecraft/class_4587;FJZLnet/minecraft/class_4184;Lnet/minecraft/class_757;Lnet/minecraft/class_765;Lnet/minecraft/class_1159;)V",
            at = @At("HEAD"))
    private void pingvisualiser$captureFrame(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline,
            class_4184 camera, class_757 gameRenderer, class_765 lightmapTextureManager,
            class_1159 projectionMatrix, CallbackInfo ci) {
        PingRenderState.camera = camera;
        // At HEAD the view is still the top of the stack, before the world pass pushes onto it.
        PingRenderState.fromLegacy(PingRenderState.positionMatrix, matrices.method_23760().method_23761());
        PingRenderState.fromLegacy(PingRenderState.projectionMatrix, projectionMatrix);
    }
}
