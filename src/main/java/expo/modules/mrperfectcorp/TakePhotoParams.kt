/*
 * Holds the four capture flags takePhoto passes to takePicture, all defaulting to true.
 */
package expo.modules.mrperfectcorp

class TakePhotoParams(
val isFrontCamera: Boolean = true,
val flipForFrontCamera: Boolean = true,
val continueCapture: Boolean = true,
val needOriginal: Boolean = true
)
