// Stand-in for the GPU renderer (OpenGL ES, which can't run here): it draws nothing.
package com.cyberlink.clgpuimage;

/** Stand-in for the GPU renderer (OpenGL ES, which can't run here): it draws nothing. */
public class GPUImageRenderer {
    /** Set by the SDK's init from its developer mode; kept for whoever reads it back. */
    public static volatile boolean isDeveloperMode;

    /** Told when a camera frame has been drawn. */
    public interface OnFrameAvailableListener<T> {
        void onFrameAvailable(T frame);
    }

    /** A camera frame in YUV, as the renderer takes it. */
    public static final class YUVBuffer {
        public final byte[] data;
        public final int width;
        public final int height;
        public final long timestamp;

        private YUVBuffer(Builder builder) {
            this.data = builder.data;
            this.width = builder.width;
            this.height = builder.height;
            this.timestamp = builder.timestamp;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private byte[] data;
            private int width;
            private int height;
            private long timestamp;

            public Builder data(byte[] data) {
                this.data = data;
                return this;
            }

            public Builder width(int width) {
                this.width = width;
                return this;
            }

            public Builder height(int height) {
                this.height = height;
                return this;
            }

            public Builder timestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public YUVBuffer build() {
                return new YUVBuffer(this);
            }
        }
    }
}
