/*
 * Which way a camera points: back or front.
 */
package com.obdevel.pfcamera;

public enum CameraFacing {
  BACK,
  FRONT,
}
