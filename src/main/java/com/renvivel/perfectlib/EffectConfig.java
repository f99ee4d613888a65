/*
 * Immutable effect settings that currently hold only the hair-dye config. The builder substitutes
 * HairDyeEffectConfig.DEFAULT for null, and the constructor checks for null, so getHairDye never
 * returns null.
 */
package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public final class EffectConfig {

  /**
   * Built from a fresh HairDyeEffectConfig builder rather than from HairDyeEffectConfig.DEFAULT.
   */
  public final static EffectConfig DEFAULT = builder()
    .setHairDye(HairDyeEffectConfig.builder()
      .build())
    .build();

  private final HairDyeEffectConfig hairDye;

  private EffectConfig(Builder builder) {
    hairDye = Objects.requireNonNull(builder.hairDye);
  }

  public static Builder builder() {
    return new Builder();
  }

  public final HairDyeEffectConfig getHairDye() {
    return hairDye;
  }

  @Override
  public final String toString() {
    return MoreObjects.toStringHelper("EffectConfig")
      .add("hairDye", hairDye)
      .toString();
  }

  public final static class Builder {

    private HairDyeEffectConfig hairDye = HairDyeEffectConfig.DEFAULT;

    public final EffectConfig build() {
      return new EffectConfig(this);
    }

    public final Builder setHairDye(HairDyeEffectConfig hairDye) {
      // Passing null restores the default rather than clearing the value.
      this.hairDye = hairDye != null ? hairDye : HairDyeEffectConfig.DEFAULT;
      return this;
    }
  }
}
