/*
 * Names the nail that a nail SKU's setting goes on. The builder rejects a null position both when
 * it is set and again at build, so a parameter always holds a position.
 */
package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * To give a nail SKU the nail it goes on, in {@link VtoSetting.Builder#setParameter}.
 */
public final class NailParameter implements VtoSetting.Parameter {

    final NailPosition nailPosition;

    private NailParameter(Builder builder) {
        // Checked again here because build() can run without nailPosition ever being called, and
        // then this throws NullPointerException.
        nailPosition = Objects.requireNonNull(builder.nailPosition, "nailPosition can't be null");
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("NailParameter").add("nailPosition", nailPosition).toString();
    }

    /**
     * The builder of {@link NailParameter}.
     */
    public static final class Builder {

        private NailPosition nailPosition;

        public Builder nailPosition(NailPosition position) {
            nailPosition = Objects.requireNonNull(position, "nailPosition can't be null");
            return this;
        }

        public NailParameter build() {
            return new NailParameter(this);
        }
    }
}
