package com.renvivel.perfectlib;

import com.renvivel.perfectlib.internal.ModuleConfig;

/**
 * The shade finder type of RecommendationHandler, available when its module is in the build
 * (ModuleConfig.SUPPORT_SHADE_FINDER, which this build hasn't).
 */
final class ShadeFinderRecommendationHandler extends RecommendationTypeHandler {
    private static final ShadeFinderRecommendationHandler INSTANCE = new ShadeFinderRecommendationHandler();

    private ShadeFinderRecommendationHandler() {
        super("Shade finder");
    }

    static boolean isAvailable() {
        return ModuleConfig.SUPPORT_SHADE_FINDER;
    }

    static ShadeFinderRecommendationHandler getInstance() {
        return INSTANCE;
    }
}
