package net.minecraft;

/** Stand-in for the game's EntityPose (class_4050); the stand-in players only stand. */
public enum class_4050 {
    STANDING
}
