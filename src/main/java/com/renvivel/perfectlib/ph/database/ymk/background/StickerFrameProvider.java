package com.renvivel.perfectlib.ph.database.ymk.background;

import com.renvivel.perfectlib.makeupcam.camera.BackgroundPayload.BackgroundSticker;

/**
 * The frames of a background sticker, read from the background's folder.
 */
final class StickerFrameProvider implements FrameProvider {
    final BackgroundSticker sticker;
    final String rootFolder;
    final int bestFrameIndex;

    StickerFrameProvider(BackgroundSticker sticker, String rootFolder, int bestFrameIndex) {
        this.sticker = sticker;
        this.rootFolder = rootFolder;
        this.bestFrameIndex = bestFrameIndex;
    }
}
