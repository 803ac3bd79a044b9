package net.minecraft;

/**
 * Stand-in for the game's InGameHud (class_329) from 1.21.6: the HUD pass the mod hooks. The HUD
 * itself is not drawn; the start runs the hooks.
 */
public class class_329 {

    public void method_1753(class_332 context, class_9779 tickCounter) {
    }
}
