package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

/**
 * Switches between the testbed (preview) and the production content server.
 */
public final class PreviewModeHelper {
    private PreviewModeHelper() {
    }

    public static void setPreviewMode(boolean previewMode) {
        NetworkTaskManagerHolder.getInitDomainHandler().setPreviewMode(previewMode);
        SdkInitHandler.updateDomain(previewMode);
    }
}
