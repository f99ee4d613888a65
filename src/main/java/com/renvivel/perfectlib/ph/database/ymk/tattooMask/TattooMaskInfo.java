/*
 * Holds one tattoo mask row as immutable fields. TattooMaskInfoBuilder copies an existing mask
 * with only its thumbnail list swapped, keeping the base's pattern guid, guid, extra and the two
 * text fields.
 */
package com.renvivel.perfectlib.ph.database.ymk.tattooMask;

import java.util.List;

/**
 * A tattoo mask of a pattern: its guid, image files, settings (JSON) and two more texts.
 */
public final class TattooMaskInfo {
    final String patternGuid;
    final String guid;
    final List<String> thumbnails;
    final String extra;
    final String extStr1;
    final String extStr2;

    public TattooMaskInfo(String patternGuid, String guid, List<String> thumbnails, String extra, String extStr1, String extStr2) {
        this.patternGuid = patternGuid;
        this.guid = guid;
        this.thumbnails = thumbnails;
        this.extra = extra;
        this.extStr1 = extStr1;
        this.extStr2 = extStr2;
    }

    public String getGuid() {
        return guid;
    }

    public List<String> getThumbnails() {
        return thumbnails;
    }

    /**
     * The thumbnail list starts as the base's own list, so build() without setThumbnails gives an
     * equal mask that shares that list object.
     */
    public static final class TattooMaskInfoBuilder {
        private final TattooMaskInfo base;
        private List<String> thumbnails;

        public TattooMaskInfoBuilder(TattooMaskInfo base) {
            this.base = base;
            thumbnails = base.thumbnails;
        }

        public TattooMaskInfoBuilder setThumbnails(List<String> thumbnails) {
            this.thumbnails = thumbnails;
            return this;
        }

        public TattooMaskInfo build() {
            return new TattooMaskInfo(base.patternGuid, base.guid, thumbnails, base.extra, base.extStr1, base.extStr2);
        }
    }
}
