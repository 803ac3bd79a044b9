package net.minecraft;

/**
 * Stand-in for the game's WorldRenderer (class_761) of 1.18 - 1.19.2: the world pass the mod
 * hooks. The world itself is not drawn; the start runs the hooks.
 */
public class class_761 {

    public void method_22710(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline,
            class_4184 camera, class_757 gameRenderer, class_765 lightmapTextureManager, class_1159 projectionMatrix) {
    }
}
