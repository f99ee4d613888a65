package com.renvivel.perfectlib;

/**
 * <b>Valid RecommendationTypes are listed below. Use it on recommendation API calls to indicate the desired operation.</b><br>
 * <br>
 * 1. <b>HAIR_COLOR</b><br>
 * 2. <b>SKIN_CARE</b><br>
 * 3. <b>SHADE_FINDER</b><br>
 * 4. <b>HAIR_CARE</b><br>
 *
 */
public enum RecommendationType {
    /**
     * The type Hair Color.
     */
    HAIR_COLOR {
        // Licensed exactly when PerfectLib.enabledFunctionalities contains the Functionality of
        // the same name.
        @Override
        boolean isUnlicensed() {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.HAIR_COLOR);
        }
    },
    /**
     * The type Skin Care.
     */
    SKIN_CARE {
        @Override
        boolean isUnlicensed() {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.SKIN_CARE);
        }
    },
    /**
     * The type Shade Finder.
     */
    SHADE_FINDER {
        @Override
        boolean isUnlicensed() {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.SHADE_FINDER);
        }
    },
    /**
     * The type Hair Care.
     */
    HAIR_CARE {
        @Override
        boolean isUnlicensed() {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.HAIR_CARE);
        }
    };

    /**
     * The check is evaluated on each call, so it follows the current contents of
     * PerfectLib.enabledFunctionalities. Every handler method checks it first.
     */
    abstract boolean isUnlicensed();
}
