/*
 * Converts a camera2 YUV Image into an NV21 byte array over the image's crop rectangle. The luma
 * plane is copied first as full rows. The two chroma planes then go into one interleaved area that
 * alternates V and U bytes. Plane strides come from each plane, so packed and padded buffers are
 * both handled. For a 640×480 crop the result is 307200 luma bytes followed by 153600 chroma
 * bytes, 460800 in all.
 */
package com.obdevel.pfcamera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class Camera2ImageUtil {

  // This function does NOT close the input image.
  static byte[] toNV21(Image image) {
    final int format = image.getFormat();

    final Rect cropRect = image.getCropRect();
    final int width = cropRect.width();
    final int height = cropRect.height();
    final Image.Plane[] planes = image.getPlanes();
    // Scratch space for one strided row; sized by the luma row stride, which is at least as long
    // as any strided row read below.
    final byte[] rowData = new byte[planes[0].getRowStride()];
    // Uses the format's bits per pixel; for a 12-bit YUV format this is width×height×3/2.
    final byte[] nv21 = new byte[(width * height) * ImageFormat.getBitsPerPixel(format) / Byte.SIZE];

    int channelOffset = 0;
    int outputStride = 1;
    for (int channelIndex = 0; channelIndex < planes.length; channelIndex++) {

      switch (channelIndex) {
        case 0:
          channelOffset = 0;
          outputStride = 1;
          break;
        case 1:
          // The second plane's bytes go to the odd positions after the luma area.
          channelOffset = width * height + 1;
          outputStride = 2;
          break;
        case 2:
          // The third plane's bytes go to the even positions, so each pair reads V then U as NV21
          // expects.
          channelOffset = width * height;
          outputStride = 2;
          break;
      }

      ByteBuffer buffer = planes[channelIndex].getBuffer();
      int rowStride = planes[channelIndex].getRowStride();
      int pixelStride = planes[channelIndex].getPixelStride();
      // Chroma is subsampled by two in each direction, so a 640×480 crop gives 320×240 chroma
      // samples.
      int shift = (channelIndex == 0) ? 0 : 1;
      int w = width >> shift;
      int h = height >> shift;
      ((Buffer) buffer).position(rowStride * (cropRect.top >> shift) + pixelStride * (cropRect.left >> shift));
      for (int row = 0; row < h; row++) {
        int rowLength;
        // Fast path: both source and destination are tightly packed, so a row is one bulk copy.
        if (pixelStride == 1 && outputStride == 1) {
          rowLength = w;
          buffer.get(nv21, channelOffset, w);
          channelOffset += w;
        } else {
          // Reads only up to the last sample, so the last row never reads past the buffer end;
          // e.g. 320 samples at pixel stride 2 read 639 bytes.
          rowLength = (w - 1) * pixelStride + 1;
          buffer.get(rowData, 0, rowLength);

          for (int col = 0; col < w; col++) {
            nv21[channelOffset] = rowData[col * pixelStride];
            channelOffset += outputStride;
          }
        }

        // Skips the row padding, but not after the last row, where the padding may be absent and
        // the new position would exceed the buffer limit.
        if (row < h - 1) {
          ((Buffer) buffer).position(buffer.position() + rowStride - rowLength);
        }
      }
    }

    return nv21;
  }

  /**
   * Static-only helper; no instances.
   */
  private Camera2ImageUtil() {
  }
}
