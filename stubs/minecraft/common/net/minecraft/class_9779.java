package net.minecraft;

/** Stand-in for the game's RenderTickCounter (class_9779), an interface, from 1.21. */
public interface class_9779 {

    /** The partial tick of this frame. */
    float method_60637(boolean ignoreFreeze);
}
