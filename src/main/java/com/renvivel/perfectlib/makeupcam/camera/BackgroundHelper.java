/*
 * Turns a background payload into sticker layers drawn on the filters behind and in front of the
 * image. Static images become RGBA buffers that render uploads on every call. Animated images
 * become BackgroundDecodeInfo decoders, each holding a decoder index borrowed from the venus
 * engine and advanced by decode. setPayload tears down the current BackgroundLayers, stopping each
 * decoder, returning its index and clearing both filters, before it builds layers for the new
 * payload. stop does the same teardown without building new layers, and the renderLock passed in
 * is the one the decoders hold while uploading.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.cosmetic.GPUImageBackgroundFilter;
import com.cyberlink.clgpuimage.util.TextureAlignmentUtil;
import com.renvivel.common.PfCommons;
import com.renvivel.common.debug.NotAnError;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BackgroundHelper {
    final BaseVenus venus;
    private Context context;
    final Object renderLock;
    final GPUImageBackgroundFilter backgroundFilter;
    final GPUImageBackgroundFilter foregroundFilter;
    /**
     * When true, decode makes each animation seek to its best frame instead of playing it in time.
     */
    final boolean decodingPaused;
    /**
     * Built during field initialization, before the constructor assigns the filters, so the
     * null-filter checks in BackgroundLayers skip the setBackgroundEnabled calls for this first
     * instance.
     */
    private BackgroundLayers layers = new BackgroundLayers(this, new BackgroundPayload(null));
    private BackgroundPayload payload;

    private BackgroundHelper(
            final Context context,
            final BaseVenus venus,
            final GPUImageBackgroundFilter backgroundFilter,
            final GPUImageBackgroundFilter foregroundFilter,
            final boolean decodingPaused,
            final Object renderLock) {
        this.context = context.getApplicationContext();
        this.backgroundFilter = backgroundFilter;
        this.foregroundFilter = foregroundFilter;
        this.venus = venus;
        this.decodingPaused = decodingPaused;
        this.renderLock = renderLock;
    }

    public static BackgroundHelper create(
            final Context context,
            final BaseVenus venus,
            final GPUImageBackgroundFilter backgroundFilter,
            final GPUImageBackgroundFilter foregroundFilter,
            final boolean decodingPaused,
            final Object renderLock) {
        return new BackgroundHelper(context, venus, backgroundFilter, foregroundFilter, decodingPaused, renderLock);
    }

    /**
     * Returns tightly packed 4-byte pixels, width*height*4 bytes with any row padding removed. A
     * null bitmap throws NullPointerException. Unless the bitmap is ARGB_8888 or its stride
     * divided by its width (integer division) is 4, it throws IllegalArgumentException.
     */
    public static byte[] toRgbaBytes(final Bitmap bitmap) {
        Objects.requireNonNull(bitmap, "bitmap is null!!!");
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int s = bitmap.getRowBytes();
        if (!(bitmap.getConfig() == Bitmap.Config.ARGB_8888 || s / w == 4)) {
            throw new IllegalArgumentException("Unsupported bitmap!!! config=" + bitmap.getConfig() + ", stride=" + s + ", width=" + w);//NON-NLS
        }
        // A heap buffer, so that its backing array can be returned or repacked; stride*height
        // bytes hold every padded row.
        final ByteBuffer buffer = ByteBuffer.allocate(s * h);
        bitmap.copyPixelsToBuffer(buffer);
        final byte[] bytes = buffer.array();
        // When rows are already tight (stride equals width*4), the array is returned as it is.
        if (w == s >> 2) {
            return bytes;
        }
        // Drop the row padding so that rows are tightly packed.
        final byte[] dataArray = new byte[(w * h) << 2];
        for (int i = 0; i < h; ++i) {
            // Copies each row's width*4 bytes from offset i*stride to offset i*width*4. For width
            // 100, stride 416 and height 2, it copies 400 bytes from offsets 0 and 416 to offsets
            // 0 and 400 of an 800-byte array.
            System.arraycopy(bytes, i * s, dataArray, i * w << 2, w << 2);
        }
        return dataArray;
    }

    /**
     * Uploads every static frame again on each call.
     */
    public final void render() {
        layers.drawStatics();
    }

    /**
     * Replaces all layers with ones built for the given payload. A payload that
     * isSameBackgroundPayload matches with the current one is ignored, so repeated calls do not
     * restart the animations. A null payload clears everything and turns off background on both
     * filters.
     */
    public final void setPayload(BackgroundPayload payload) {
        if (this.payload != null && payload != null && this.payload.isSameBackgroundPayload(payload)) {
            return;
        }
        this.payload = payload;

        // Each decoder is stopped before its index goes back to venus.
        for (final BackgroundDecodeInfo info : layers.backgroundAnimations) {
            info.stopDecoding();
            venus.returnDecoderIndex(info.decoderIndex);
        }
        layers.backgroundAnimations.clear();
        backgroundFilter.clearAnimatedFrames();

        for (final BackgroundDecodeInfo info : layers.foregroundAnimations) {
            info.stopDecoding();
            venus.returnDecoderIndex(info.decoderIndex);
        }
        layers.foregroundAnimations.clear();
        foregroundFilter.clearAnimatedFrames();

        layers.backgroundFrames.clear();
        layers.foregroundFrames.clear();
        foregroundFilter.clearStaticFrames();
        backgroundFilter.clearStaticFrames();
        // Marks the old layer set released before it is replaced.
        layers.released = true;

        layers = new BackgroundLayers(this, payload);
    }

    /**
     * Moves every animation on by one step, foreground layers before background layers.
     */
    public final void decode() {
        layers.decodeAnimations();
    }

    /**
     * Stops all decoders. When there are animations, it also returns their indices, clears both
     * filters and forgets the payload, so a later setPayload with the same payload rebuilds the
     * layers. With no animations it returns right after stopping, and the static frames and the
     * payload stay.
     */
    public final void stop() {
        layers.stopAnimations();

        if (layers.backgroundAnimations.isEmpty() && layers.foregroundAnimations.isEmpty()) {
            return;
        }
        for (final BackgroundDecodeInfo info : layers.backgroundAnimations) {
            info.stopDecoding();
            venus.returnDecoderIndex(info.decoderIndex);
        }
        layers.backgroundAnimations.clear();
        backgroundFilter.clearAnimatedFrames();

        for (final BackgroundDecodeInfo info : layers.foregroundAnimations) {
            info.stopDecoding();
            venus.returnDecoderIndex(info.decoderIndex);
        }
        layers.foregroundAnimations.clear();
        foregroundFilter.clearAnimatedFrames();

        layers.backgroundFrames.clear();
        layers.foregroundFrames.clear();
        foregroundFilter.clearStaticFrames();
        backgroundFilter.clearStaticFrames();
        layers.released = true;
        payload = null;
    }

    /**
     * Holds the layer set for one payload: static frames and animations, each split into
     * foreground and background lists. A new instance is built for every setPayload; the helper
     * clears its lists and sets released when it discards one.
     */
    static final class BackgroundLayers {
        private final List<StickerFrame> backgroundFrames;
        private final List<StickerFrame> foregroundFrames;
        private final List<BackgroundDecodeInfo> backgroundAnimations;
        private final List<BackgroundDecodeInfo> foregroundAnimations;
        private final BackgroundHelper helper;
        private final BackgroundPayload payload;
        private boolean released;

        private BackgroundLayers(BackgroundHelper helper,
                                 BackgroundPayload payload) {
            backgroundFrames = new ArrayList<>();
            foregroundFrames = new ArrayList<>();
            backgroundAnimations = new ArrayList<>();
            foregroundAnimations = new ArrayList<>();
            this.helper = helper;
            this.payload = payload;
            // Background is turned on for both filters only when the payload has a background
            // setting, and only then are the layers loaded.
            boolean hasBackground = payload != null && payload.getBackgroundSetting() != null;

            if (helper != null) {
                if (helper.foregroundFilter != null) {
                    helper.foregroundFilter.setBackgroundEnabled(hasBackground);
                }
                if (helper.backgroundFilter != null) {
                    helper.backgroundFilter.setBackgroundEnabled(hasBackground);
                }
                if (hasBackground) {
                    loadLayers(helper);
                }
            }
        }

        /**
         * Loads foregrounds before backgrounds, so foreground animations take decoder indices
         * first. Each layer of type "animated" takes a fresh decoder index from venus and becomes
         * a decoder; any other type is read as a bitmap from rootFolder/fileName.
         */
        private void loadLayers(BackgroundHelper helper) {
            for (BackgroundPayload.BackgroundSticker layer : payload.getBackgroundSetting().foregrounds) {
                if (layer.stickerType.equals("animated")) {
                    final int decoderIndex = helper.venus.getDecoderIndex();
                    foregroundAnimations.add(new BackgroundDecodeInfo.ForegroundStickerDecode(helper, layer, payload.getBackgroundSetting().rootFolder, decoderIndex, layer.bestFrameIndex));
                } else {
                    Bitmap foregroundBitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(),
                            payload.getBackgroundSetting().rootFolder + "/" + layer.fileName, BitmapUtils.defaultOpt); //NON-NLS
                    try {

                        // A null or unsupported bitmap makes toRgbaBytes throw. The exception is
                        // logged and only that layer is skipped, so the other layers still load.
                        ByteBuffer data = ByteBuffer.wrap(toRgbaBytes(foregroundBitmap));
                        foregroundFrames.add(new StickerFrame(data, TextureAlignmentUtil.AlignMode.of(layer.alignMode),
                                foregroundBitmap.getWidth(), foregroundBitmap.getHeight()));
                    } catch (Exception e) {
                        Log.e("BackgroundHelper", "setup foreground static effect failed. path: " + payload.getBackgroundSetting().rootFolder + "/"
                                + layer.fileName, e);
                    }
                }
            }

            for (BackgroundPayload.BackgroundSticker layer : payload.getBackgroundSetting().backgrounds) {
                if (layer.stickerType.equals("animated")) {
                    final int decoderIndex = helper.venus.getDecoderIndex();
                    backgroundAnimations.add(new BackgroundDecodeInfo.BackgroundStickerDecode(helper, layer, payload.getBackgroundSetting().rootFolder, decoderIndex, layer.bestFrameIndex));
                } else {
                    Bitmap backgroundBitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(),
                            payload.getBackgroundSetting().rootFolder + "/" + layer.fileName, BitmapUtils.defaultOpt); //NON-NLS
                    if (backgroundBitmap != null) {
                        // Copies the pixels as the bitmap stores them, getByteCount bytes, without
                        // the row repacking that toRgbaBytes does for foregrounds. A null bitmap
                        // is logged and skipped.
                        ByteBuffer data = ByteBuffer.allocate(backgroundBitmap.getByteCount());
                        backgroundBitmap.copyPixelsToBuffer(data);
                        backgroundFrames.add(new StickerFrame(data, TextureAlignmentUtil.AlignMode.of(layer.alignMode),
                                backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                    } else {
                        Log.e("BackgroundHelper", "backgroundBitmap is null. path: " + payload.getBackgroundSetting().rootFolder + "/"
                                + layer.fileName, new NotAnError());
                    }
                }
            }
        }

        /**
         * While decoding is paused, prefetchFrames runs on every call, each run restarting the
         * decoder and reading up to the best frame; otherwise decodeNextFrame plays the animation
         * at its own frame rate.
         */
        private void updateLayers(final Iterable<BackgroundDecodeInfo> decodes) {
            for (final BackgroundDecodeInfo info : decodes) {
                if (helper.decodingPaused) {
                    info.prefetchFrames();
                } else {
                    info.decodeNextFrame();
                }
            }
        }

        /**
         * Passes true as the last argument, where the animated uploads pass false.
         */
        final void drawStatics() {
            for (final StickerFrame frame : foregroundFrames) {
                helper.foregroundFilter.uploadStaticFrame(frame.buffer, frame.width, frame.height, frame.alignMode, true);
            }
            for (final StickerFrame frame : backgroundFrames) {
                helper.backgroundFilter.uploadStaticFrame(frame.buffer, frame.width, frame.height, frame.alignMode, true);
            }
        }

        final void decodeAnimations() {
            updateLayers(foregroundAnimations);
            updateLayers(backgroundAnimations);
        }

        /**
         * Only stops the decoders; they stay in the lists and keep their decoder indices, which
         * the helper's stop returns.
         */
        final void stopAnimations() {
            for (final BackgroundDecodeInfo info : foregroundAnimations) {
                info.stopDecoding();
            }
            for (final BackgroundDecodeInfo info : backgroundAnimations) {
                info.stopDecoding();
            }
        }

        /**
         * Holds one static image with its size and alignment, kept so that drawStatics can upload
         * it again on each call.
         */
        static final class StickerFrame {
            private ByteBuffer buffer;
            private int width;
            private int height;
            private TextureAlignmentUtil.AlignMode alignMode;

            private StickerFrame(final ByteBuffer buffer,
                                 final TextureAlignmentUtil.AlignMode alignMode,
                                 final int width,
                                 final int height) {
                this.buffer = buffer;
                this.alignMode = alignMode;
                this.width = width;
                this.height = height;
            }

        }
    }
}
