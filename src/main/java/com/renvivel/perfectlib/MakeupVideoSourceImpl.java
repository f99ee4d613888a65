package com.renvivel.perfectlib;

/**
 * The video source of a camera applier, made only when its camera streams video
 * ({@link MakeupCam#getVideoCaptureSource()}); this build streams none.
 */
final class MakeupVideoSourceImpl {
    final VtoApplier.MakeupCamApplier applier;

    MakeupVideoSourceImpl(VtoApplier.MakeupCamApplier applier) {
        this.applier = applier;
    }
}
