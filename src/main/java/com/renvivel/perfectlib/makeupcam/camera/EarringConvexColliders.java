package com.renvivel.perfectlib.makeupcam.camera;

/** An earring model's convex colliders, as the engine fills it in when it loads the model. */
public final class EarringConvexColliders {
}
