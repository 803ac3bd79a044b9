package net.minecraft;

/** Stand-in for the game's ObjectAllocator (class_9922), an interface the world pass is handed. */
public interface class_9922 {
}
