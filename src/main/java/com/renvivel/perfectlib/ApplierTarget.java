package com.renvivel.perfectlib;

/**
 * What a {@link VtoApplier} applies effects on: a {@link MakeupCam} or a {@link PhotoMakeup}.
 */
public interface ApplierTarget {
}
