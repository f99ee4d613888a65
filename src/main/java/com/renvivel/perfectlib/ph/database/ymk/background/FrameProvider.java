package com.renvivel.perfectlib.ph.database.ymk.background;

/**
 * A source of the frames of one sticker layer of a background.
 */
public interface FrameProvider {
}
