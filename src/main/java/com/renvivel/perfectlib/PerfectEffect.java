/*
 * Defines every virtual try-on effect the library exposes, pairing each with a BeautyMode and an
 * ItemSubType. Each constant also carries an event feature, given explicitly or taken from the
 * mode. The static of() turns a mode and subtype read from a SKU back into one of these constants,
 * and ProductInfo relies on it to label products.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.YMKFeatures;

public enum PerfectEffect {

    // eye related
    EYESHADOW(BeautyMode.EYE_SHADOW, ItemSubType.NONE),
    /**
     * EYELASHES and MASCARA share the EYE_LASHES mode, so only the subtype tells them apart.
     */
    EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES),
    MASCARA(BeautyMode.EYE_LASHES, ItemSubType.MASCARA),
    EYELINER(BeautyMode.EYE_LINES, ItemSubType.NONE),

    // face related
    BLUSH(BeautyMode.BLUSH, ItemSubType.NONE),
    FOUNDATION(BeautyMode.SKIN_TONER, ItemSubType.NONE),
    LIPSTICK(BeautyMode.LIP_STICK, ItemSubType.NONE),

    // hair color
    HAIR_COLOR(BeautyMode.HAIR_DYE, ItemSubType.NONE),

    // eye contact
    EYE_COLOR(BeautyMode.EYE_CONTACT, ItemSubType.NONE),
    EYEBROW(BeautyMode.EYE_BROW, ItemSubType.NONE),

    // faceArt
    FACE_ART(BeautyMode.FACE_ART, ItemSubType.NONE),

    // eye wear
    EYEWEAR(BeautyMode.CUBE_EYEWEAR, ItemSubType.EYEWEAR_CUBE),
    EYEWEAR_3D(BeautyMode.REAL_3D_EYEWEAR, ItemSubType.EYEWEAR_3D),

    // earrings
    EARRINGS(BeautyMode.EARRINGS, ItemSubType.NONE),

    // headband
    HEADBAND(BeautyMode.HAIR_BAND, ItemSubType.NONE),

    // highlight & contour, all from the same mode
    HIGHLIGHTER(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT, YMKFeatures.EventFeature.FaceHighlight),
    /**
     * HIGHLIGHTER, CONTOUR and HIGHLIGHTER_AND_CONTOUR all use FACE_CONTOUR, so of() needs the
     * subtype to pick one of them.
     */
    CONTOUR(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR, YMKFeatures.EventFeature.FaceContourPattern),
    HIGHLIGHTER_AND_CONTOUR(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR, YMKFeatures.EventFeature.HighlightContour),

    LIP_LINER(BeautyMode.LIP_LINER, ItemSubType.NONE, YMKFeatures.EventFeature.LipLiner),
    /**
     * FUN_STICKER uses BeautyMode.UNDEFINED with subtype NONE, so of(UNDEFINED, NONE) resolves to
     * it.
     */
    FUN_STICKER(BeautyMode.UNDEFINED, ItemSubType.NONE, YMKFeatures.EventFeature.UNDEFINED),

    BACKGROUND(BeautyMode.BACKGROUND, ItemSubType.NONE, YMKFeatures.EventFeature.Background),

    BRONZER(BeautyMode.BRONZER, ItemSubType.NONE, YMKFeatures.EventFeature.Bronzer),
    CONCEALER(BeautyMode.CONCEALER, ItemSubType.NONE, YMKFeatures.EventFeature.Concealer),

    // smooth skin
    SKIN_SMOOTH(BeautyMode.SKIN_SMOOTHER, ItemSubType.NONE),

    // whitening
    TEETH_WHITENING(BeautyMode.TEETH_WHITENER, ItemSubType.NONE),

    // nail
    NAIL(BeautyMode.NAIL, ItemSubType.NAIL_POLISH, YMKFeatures.EventFeature.Nails),
    /**
     * NAIL_TIP has the same mode and event feature as NAIL, and differs only by subtype.
     */
    NAIL_TIP(BeautyMode.NAIL, ItemSubType.NAIL_TIP, YMKFeatures.EventFeature.Nails),

    WATCH(BeautyMode.WATCH, ItemSubType.NONE, YMKFeatures.EventFeature.Watch),
    BRACELET(BeautyMode.BRACELET, ItemSubType.NONE, YMKFeatures.EventFeature.Bracelet),

    // jewelry related
    RING(BeautyMode.RING, ItemSubType.NONE, YMKFeatures.EventFeature.Ring),
    JEWELRY(BeautyMode.JEWELRY, ItemSubType.NONE, YMKFeatures.EventFeature.Jewelry),
    NECKLACE(BeautyMode.NECKLACE, ItemSubType.NONE, YMKFeatures.EventFeature.Necklace);

    public final BeautyMode beautyMode;
    /**
     * Package-private and compared by identity in of(); it is never exposed publicly.
     */
    final ItemSubType itemSubType;
    public final YMKFeatures.EventFeature eventFeature;

    PerfectEffect(final BeautyMode mode, final ItemSubType itemSubType) {
        // The event feature is derived from the mode, so constants built this way report whatever
        // the mode's getEventFeature() returns.
        this(mode, itemSubType, mode.getEventFeature());
    }

    PerfectEffect(final BeautyMode mode, final ItemSubType itemSubType, final YMKFeatures.EventFeature eventFeature) {
        beautyMode = mode;
        this.itemSubType = itemSubType;
        this.eventFeature = eventFeature;
    }

    /**
     * Special cases run before the general search. For EYE_LASHES, any subtype other than
     * EYELASHES (NONE included) yields MASCARA. FACE_ART_LAYER_2 folds into FACE_ART. For
     * EYE_WEAR, the mode is ignored and the first constant in declaration order with a matching
     * subtype wins; for example, subtype EYEWEAR_3D gives EYEWEAR_3D even though that constant's
     * mode is REAL_3D_EYEWEAR.
     */
    public static PerfectEffect of(final BeautyMode mode, final ItemSubType subType) {
        if (mode == BeautyMode.EYE_LASHES) {
            return subType == ItemSubType.EYELASHES ? EYELASHES : MASCARA;
        }
        if (mode == BeautyMode.FACE_ART_LAYER_2) {
            return FACE_ART;
        }
        if (mode == BeautyMode.EYE_WEAR) {
            for (PerfectEffect perfectEffect : values()) {
                if (perfectEffect.itemSubType == subType) {
                    return perfectEffect;
                }
            }
        }
        // General case: the first constant in declaration order whose mode and subtype both match.
        for (PerfectEffect perfectEffect : values()) {
            if (perfectEffect.beautyMode == mode && perfectEffect.itemSubType == subType) {
                return perfectEffect;
            }
        }
        // Any pair with no match, such as an unknown mode or a mode with the wrong subtype, ends
        // here.
        throw new IllegalArgumentException("Unsupported mode=" + mode + ", itemSubType=" + subType);
    }
}
