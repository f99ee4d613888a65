/*
 * Single-method interface that hands out a GPUImageRenderer.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImageRenderer;

public interface GpuRendererProvider
{
    GPUImageRenderer getGPUImageRender();
}
