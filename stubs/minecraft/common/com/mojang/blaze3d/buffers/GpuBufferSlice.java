package com.mojang.blaze3d.buffers;

/** Stand-in for the game's GpuBufferSlice (1.21.6 on), which the world pass is handed. */
public class GpuBufferSlice {
}
