package com.renvivel.perfectlib;

/**
 * Makeup Look's type.
 */
public enum LookType {

    /** Look is makeup. */
    MAKEUP,
    /** Look is nail. */
    NAIL,
    /** Look is jewelry includes ring, bracelet and watch. */
    JEWELRY
}
