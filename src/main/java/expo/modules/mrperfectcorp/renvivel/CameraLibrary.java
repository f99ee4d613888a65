/*
 * Lists the two camera library choices as enum constants: CAMERA_1 and CAMERA_2.
 */
package expo.modules.mrperfectcorp.renvivel;

public enum CameraLibrary {
  CAMERA_1,
  CAMERA_2,
}
