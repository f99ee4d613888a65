package com.renvivel.perfectlib;

/**
 * The hair care type of RecommendationHandler. Its module isn't in this build (ModuleConfig
 * names none), so the type stays unavailable.
 */
final class HairCareRecommendationHandler extends RecommendationTypeHandler {
    private static final HairCareRecommendationHandler INSTANCE = new HairCareRecommendationHandler();

    private HairCareRecommendationHandler() {
        super("Hair care recommendation");
    }

    static boolean isAvailable() {
        return false;
    }

    static HairCareRecommendationHandler getInstance() {
        return INSTANCE;
    }
}
