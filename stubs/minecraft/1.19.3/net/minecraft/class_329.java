package net.minecraft;

/**
 * Stand-in for the game's InGameHud (class_329) of 1.19.3 - 1.21.5, one overload per descriptor:
 * the HUD pass the mod hooks. The HUD itself is not drawn; the start runs the hooks.
 */
public class class_329 {

    /** 1.19.3 - 1.19.4. */
    public void method_1753(class_4587 matrices, float tickDelta) {
    }

    /** 1.20 - 1.20.6. */
    public void method_1753(class_332 context, float tickDelta) {
    }

    /** 1.21 on. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
    }
}
