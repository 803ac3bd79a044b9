package net.minecraft;

/** Stand-in for the game's GameRenderer (class_757), which the world pass is handed. */
public class class_757 {
}
