package com.obdevel;

/**
 * Draws the camera content in a GL texture view; the try-on view tells it the content's size as
 * shown (the preview size turned upright).
 */
public class GLTextureViewRenderer {
  private volatile int contentWidth;
  private volatile int contentHeight;

  public void setContentSize(int width, int height) {
    contentWidth = width;
    contentHeight = height;
  }
}
