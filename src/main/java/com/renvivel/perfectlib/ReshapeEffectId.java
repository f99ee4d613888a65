package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

/**
 * An applied reshape and its intensity, as {@link VtoApplier#getReshapeEffectIds} reports it and
 * {@link VtoApplier#applyEffectIds} applies it again.
 */
public final class ReshapeEffectId {
    final ReshapeEffect effect;
    final int intensity;

    ReshapeEffectId(ReshapeEffect effect, int intensity) {
        this.effect = effect;
        this.intensity = intensity;
    }

    public ReshapeEffect getType() {
        return effect;
    }

    public int getIntensity() {
        return intensity;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReshapeEffectId.class).add("type", effect).add("intensity", intensity).toString();
    }
}
