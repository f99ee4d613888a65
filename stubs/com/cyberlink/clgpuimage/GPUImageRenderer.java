package com.cyberlink.clgpuimage;

/** Stand-in for the GPU renderer (OpenGL ES, which can't run here): it draws nothing. */
public class GPUImageRenderer {
}
