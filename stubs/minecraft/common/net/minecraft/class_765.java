package net.minecraft;

/** Stand-in for the game's LightmapTextureManager (class_765), which the world pass is handed. */
public class class_765 {
}
