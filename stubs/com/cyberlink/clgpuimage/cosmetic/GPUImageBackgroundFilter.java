// Stand-in for the GPU renderer's background (or foreground) sticker filter (native GL code, see
// GPUImageFilter).
package com.cyberlink.clgpuimage.cosmetic;

import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.util.TextureAlignmentUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPU renderer's background (or foreground) sticker filter (native GL code, see
 * GPUImageFilter). It draws nothing; it keeps whether it shows and the frames uploaded to it.
 */
public class GPUImageBackgroundFilter extends GPUImageFilter {
    private final List<ByteBuffer> staticFrames = new ArrayList<>();
    private final List<ByteBuffer> animatedFrames = new ArrayList<>();
    private boolean backgroundEnabled;

    public synchronized void setBackgroundEnabled(boolean enabled) {
        backgroundEnabled = enabled;
    }

    public synchronized boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public synchronized void uploadStaticFrame(ByteBuffer frame, int width, int height, TextureAlignmentUtil.AlignMode alignMode, boolean keepRatio) {
        staticFrames.add(frame);
        keep("uploadStaticFrame", width, height, alignMode, keepRatio);
    }

    public synchronized void uploadAnimatedFrame(ByteBuffer frame, int width, int height, TextureAlignmentUtil.AlignMode alignMode, boolean keepRatio) {
        animatedFrames.add(frame);
        keep("uploadAnimatedFrame", width, height, alignMode, keepRatio);
    }

    public synchronized void clearStaticFrames() {
        staticFrames.clear();
    }

    public synchronized void clearAnimatedFrames() {
        animatedFrames.clear();
    }

    public synchronized int getStaticFrameCount() {
        return staticFrames.size();
    }
}
