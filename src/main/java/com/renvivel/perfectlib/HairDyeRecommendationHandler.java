package com.renvivel.perfectlib;

/**
 * The hair color type of RecommendationHandler. Its module isn't in this build (ModuleConfig
 * names none), so the type stays unavailable.
 */
final class HairDyeRecommendationHandler extends RecommendationTypeHandler {
    private static final HairDyeRecommendationHandler INSTANCE = new HairDyeRecommendationHandler();

    private HairDyeRecommendationHandler() {
        super("Hair color recommendation");
    }

    static boolean isAvailable() {
        return false;
    }

    static HairDyeRecommendationHandler getInstance() {
        return INSTANCE;
    }
}
