package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * To give ring detailed settings in {@link RingVtoApplier#apply(java.util.List, RingVtoApplier.ApplyCallback)}.
 */
public final class RingParameter implements VtoSetting.Parameter {

    /**
     * Never null once an instance is built.
     */
    final RingPosition ringPosition;

    private RingParameter(Builder builder) {
        // Checked again here, so build() throws NullPointerException when ringPosition() was never
        // called.
        ringPosition = Objects.requireNonNull(builder.ringPosition, "ringPosition can't be null");
    }

    /**
     * The builder of {@link RingParameter}.
     */
    public static final class Builder {

        private RingPosition ringPosition;

        /**
         * Sets position of the ring to be placed on a hand.
         *
         * @param position the position of the target ring
         * @return {@code this}
         * @throws NullPointerException {@code position} is {@code null}
         */
        public Builder ringPosition(RingPosition position) {
            ringPosition = Objects.requireNonNull(position, "ringPosition can't be null");
            return this;
        }

        /**
         * Throws NullPointerException if no ring position was set.
         */
        public RingParameter build() {
            return new RingParameter(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("RingParameter")
                .add("ringPosition", ringPosition)
                .toString();
    }
}
