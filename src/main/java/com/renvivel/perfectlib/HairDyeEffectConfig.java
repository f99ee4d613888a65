package com.renvivel.perfectlib;

/**
 * The hair dye part of an {@link EffectConfig}. The hair dye is applied as its SKU defines it.
 */
public final class HairDyeEffectConfig {

    public static final HairDyeEffectConfig DEFAULT = builder().build();

    private HairDyeEffectConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "HairDyeEffectConfig{}";
    }

    public static final class Builder {

        private Builder() {
        }

        public HairDyeEffectConfig build() {
            return new HairDyeEffectConfig();
        }
    }
}
