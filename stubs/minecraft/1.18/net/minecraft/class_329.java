package net.minecraft;

/**
 * Stand-in for the game's InGameHud (class_329) of 1.18 - 1.19.2: the HUD pass the mod hooks.
 * The HUD itself is not drawn; the start runs the hooks.
 */
public class class_329 {

    public void method_1753(class_4587 matrices, float tickDelta) {
    }
}
