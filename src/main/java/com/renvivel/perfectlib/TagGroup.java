package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * Represents a tag group.
 *
 * @see #getName()
 */
public final class TagGroup {
    private final String tagGroupId;
    private final String name;
    private final boolean freeTag;

    /**
     * ID and name must be set on the builder or construction throws NullPointerException. freeTag
     * stays false when it is never set.
     */
    private TagGroup(Builder builder) {
        this.tagGroupId = Objects.requireNonNull(builder.tagGroupId);
        this.name = Objects.requireNonNull(builder.name);
        freeTag = builder.freeTag;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get name.
     *
     * @return display name of tag group
     */
    public final String getName() {
        return name;
    }

    /**
     * Get id.
     *
     * @return id of tag group
     */
    public final String getTagGroupId() {
        return tagGroupId;
    }

    /**
     * @return true if this tag group is a free tag group.
     */
    public final boolean isFreeTag() {
        return freeTag;
    }

    static final class Builder {
        private String tagGroupId;
        private String name;
        private boolean freeTag;

        /**
         * Setters reject null right away, so a bad value fails here rather than when the group is
         * built.
         */
        final Builder setTagGroupId(final String tagGroupId) {
            this.tagGroupId = Objects.requireNonNull(tagGroupId);
            return this;
        }

        final Builder setFreeTag(final boolean freeTag) {
            this.freeTag = freeTag;
            return this;
        }

        final Builder setName(final String name) {
            this.name = Objects.requireNonNull(name);
            return this;
        }
    }
}
