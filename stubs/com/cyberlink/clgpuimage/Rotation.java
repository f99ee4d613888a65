// Stand-in for the GPU renderer's frame rotation (stubs/: the renderer is native GL code).
package com.cyberlink.clgpuimage;

/** Stand-in for the GPU renderer's frame rotation (stubs/: the renderer is native GL code). */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
