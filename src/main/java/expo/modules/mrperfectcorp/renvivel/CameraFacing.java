/*
 * The two camera directions a caller can choose: back or front.
 */
package expo.modules.mrperfectcorp.renvivel;

public enum CameraFacing {
  BACK,
  FRONT,
}
