package com.renvivel.perfectlib.makeupcam.camera;

/** A payload that can tell whether it holds what its effect needs; validate throws when not. */
public interface PayloadValidator {
    void validate();
}
