package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.model.BeautyMode;

/**
 * A face reshape that a {@link VtoApplier} sets by intensity (-100 to 100; cheekbone and jaw 0 to
 * 100). Each stands for the beauty mode of its name.
 */
public enum ReshapeEffect {
    FACE_RESHAPE, FACE_RESHAPE_LEFT, FACE_RESHAPE_RIGHT, CHIN_RESHAPE, CHIN_RESHAPE_LEFT, CHIN_RESHAPE_RIGHT,
    CHIN_LENGTH, FACE_WIDTH, FACE_CHEEKBONE, FACE_JAW, NOSE_SIZE, NOSE_LENGTH, NOSE_BRIDGE, NOSE_TIP, NOSE_WING,
    NOSE_WIDTH, EYE_SIZE, EYE_SIZE_LEFT, EYE_SIZE_RIGHT, EYE_WIDTH, EYE_HEIGHT, EYE_DISTANCE, EYE_SLANT, LIP_SIZE,
    LIP_WIDTH, LIP_HEIGHT, LIP_HEIGHT_UPPER, LIP_HEIGHT_LOWER, LIP_PEAK;

    final BeautyMode beautyMode;

    ReshapeEffect() {
        beautyMode = BeautyMode.valueOf(name());
    }
}
