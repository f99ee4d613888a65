package com.cyberlink.clgpuimage;

public class GPUImageRenderer {
}
