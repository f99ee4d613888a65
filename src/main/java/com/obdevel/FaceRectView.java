package com.obdevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renvivel.perfectlib.MakeupCam;

import java.util.Collections;
import java.util.List;

/**
 * Draws the rectangles of the faces found in the latest camera frame over the preview, scaled from
 * frame pixels to the view.
 */
public class FaceRectView extends View {
  private final Paint paint = new Paint();
  private volatile int frameWidth;
  private volatile int frameHeight;
  private volatile List<Rect> faceRects = Collections.emptyList();

  public FaceRectView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.GREEN);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4);
  }

  /**
   * Called from the camera thread. Zero sizes or null info clear the rectangles.
   */
  public void setFrameInfo(int frameWidth, int frameHeight, MakeupCam.FrameInfo frameInfo) {
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    faceRects = frameInfo == null ? Collections.emptyList() : frameInfo.getFaceRects();
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (frameWidth <= 0 || frameHeight <= 0) {
      return;
    }
    final float scaleX = (float) getWidth() / frameWidth;
    final float scaleY = (float) getHeight() / frameHeight;
    for (Rect rect : faceRects) {
      canvas.drawRect(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY, paint);
    }
  }
}
