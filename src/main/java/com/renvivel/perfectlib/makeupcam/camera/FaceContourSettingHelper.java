package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.ymk.model.BeautyMode;

/** Reads the applied face contour's settings back from the live settings. */
public final class FaceContourSettingHelper {
    private FaceContourSettingHelper() {
    }

    /** The highlight of the applied face contour; null when none is applied. */
    public static FaceContourPayload.Setting getHighlightSetting(LiveSettingCtrl liveSettingCtrl) {
        final FaceContourPayload payload = getPayload(liveSettingCtrl);
        return payload == null ? null : payload.getHighlightSetting();
    }

    /** The contour of the applied face contour; null when none is applied. */
    public static FaceContourPayload.Setting getContourSetting(LiveSettingCtrl liveSettingCtrl) {
        final FaceContourPayload payload = getPayload(liveSettingCtrl);
        return payload == null ? null : payload.getContourSetting();
    }

    private static FaceContourPayload getPayload(LiveSettingCtrl liveSettingCtrl) {
        final Object payload = liveSettingCtrl.getPayload(BeautyMode.FACE_CONTOUR);
        return payload instanceof FaceContourPayload ? (FaceContourPayload) payload : null;
    }
}
