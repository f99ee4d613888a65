package com.renvivel.perfectlib.makeupcam.camera;

/** An earring model's anchor, as the engine fills it in when it loads the model. */
public final class EarringAnchor {
}
