package com.renvivel.perfectlib;

/**
 * What the hand appliers (nail, ring, watch, bracelet, jewelry) apply effects on: a
 * {@link HandCam} or a {@link PhotoHandAr}.
 */
public interface HandApplierTarget {
}
