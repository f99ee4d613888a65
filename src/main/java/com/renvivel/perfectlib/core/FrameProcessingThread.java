/*
 * Runs on its own HandlerThread, which starts in the constructor, and delivers camera frames to
 * the subclass's processing(). At most one frame waits at a time, and a newer frame replaces one
 * that has not been processed yet. start() always throws and getLooper() returns null, so outside
 * code reaches the thread only through post and sendNewFrame. quit stops the real looper.
 */
package com.renvivel.perfectlib.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.cyberlink.clgpuimage.GPUImageRenderer;

import java.util.concurrent.atomic.AtomicReference;

/** @hide */
public abstract class FrameProcessingThread extends HandlerThread {

    /**
     * Holds one camera frame and the data needed to turn it into a GPUImageRenderer.YUVBuffer. The
     * value -1 in timestamp and frameOrientation marks a field that has not been set.
     */
    public static final class Frame {
        public byte[] data;
        public boolean needToResetTracking;
        public GPUImageRenderer.OnFrameAvailableListener<? super GPUImageRenderer.YUVBuffer> listener;
        public int  width;
        public int  height;
        public long timestamp;

        public int frameOrientation = -1;

        public Frame() {
            timestamp = -1L;
        }

        public final GPUImageRenderer.YUVBuffer createBuffer() {
            return GPUImageRenderer.YUVBuffer.builder()
                    .data(data)
                    .width(width)
                    .height(height)
                    .timestamp(timestamp)
                    .build();
        }

        @Override
        public final String toString() {
            return "Frame" +
                    " data: " +
                    Integer.toHexString(System.identityHashCode(data)) +
                    " data length: " +
                    (data != null ? data.length : 0) +
                    " width: " +
                    width +
                    " height: " +
                    height;
        }
    }

    private final AtomicReference<Frame> pendingFrame = new AtomicReference<>();
    /**
     * getAndSet(null) takes the latest frame and empties the slot in one step, so the next
     * sendNewFrame sees null and queues a fresh task.
     */
    private final Runnable frameTask = () -> processing(pendingFrame.getAndSet(null));

    private final Handler handler;
    private long droppedFrameCount;
    private long receivedFrameCount;

    public FrameProcessingThread(String name) {
        super(name);
        super.start();
        // super.getLooper() is needed because the override returns null. Because the thread was
        // started on the line above, the call waits until the looper exists.
        handler = new Handler(super.getLooper());
    }

    @Override
    public final Looper getLooper() {
        return null;
    }

    public final void post(Runnable action) {
        handler.post(action);
    }

    protected abstract void processing(Frame frame);

    @Override
    public final boolean quit() {
        Looper looper = super.getLooper();
        if (looper != null) {
            looper.quit();
            return true;
        } else {
            return false;
        }
    }

    public final void sendNewFrame(Frame frame) {
        // A null previous value means no task is queued, so one is posted. Otherwise a task is
        // already queued and the older frame is overwritten. For example, if frames A and B arrive
        // before the task runs, one task processes B, droppedFrameCount=1 and
        // receivedFrameCount=2.
        if (pendingFrame.getAndSet(frame) == null) {
            handler.post(frameTask);
        } else {
            ++droppedFrameCount;
        }
        ++receivedFrameCount;
    }

    @Override
    public final synchronized void start() {
        // The constructor has already started the thread, so a second start is refused.
        throw new UnsupportedOperationException();
    }
}
