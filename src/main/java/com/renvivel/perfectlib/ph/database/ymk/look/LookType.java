/*
 * An immutable description of a template's look, made only through Builder. Builder(String) starts
 * from defaults: empty strings, version 0, not downloaded and the makeup category.
 * Builder(LookType) copies an existing look so that a changed copy can be built. LookCategory maps
 * between the category value kept in the database and the look type name used by the content
 * server and the templates.
 */
package com.renvivel.perfectlib.ph.database.ymk.look;

/**
 * A look of a template: its guid, version, localized name and description (JSON), images, source,
 * supported edit mode and category.
 */
public final class LookType {

    /**
     * The identity of the look; the Builder copy constructor carries it over unchanged.
     */
    private final String guid;
    private final int version;
    private final String name;
    private final String description;
    private final String thumbnail;
    private final String previewImage;
    private final String source;
    private final String supportedMode;
    private final boolean downloaded;
    private final String extraInfo;
    private final String contentInfo;
    private final String funStickerGuid;
    /**
     * Holds a LookCategory value string such as "nail", not the enum itself.
     */
    private final String category;

    /**
     * Copies every field from the builder, so later builder calls do not change a built LookType.
     */
    private LookType(Builder builder) {
        guid = builder.guid;
        version = builder.version;
        name = builder.name;
        description = builder.description;
        thumbnail = builder.thumbnail;
        previewImage = builder.previewImage;
        source = builder.source;
        supportedMode = builder.supportedMode;
        downloaded = builder.downloaded;
        extraInfo = builder.extraInfo;
        contentInfo = builder.contentInfo;
        funStickerGuid = builder.funStickerGuid;
        category = builder.category;
    }

    public String getGuid() {
        return guid;
    }

    public String getThumbnailPath() {
        return thumbnail;
    }

    public int getVersion() {
        return version;
    }

    /** The localized name (JSON). */
    public String getName() {
        return name;
    }

    /** The localized description (JSON). */
    public String getDescription() {
        return description;
    }

    /**
     * The value of the look's LookCategory.
     */
    public String getCategory() {
        return category;
    }

    public String getFunStickerGuid() {
        return funStickerGuid;
    }

    /**
     * The kinds of looks: value is what the database keeps, typeName the look type of the content
     * server and of the templates.
     */
    public enum LookCategory {
        /**
         * value is the stored form, typeName the server form; fromType("NailLook") gives NAIL,
         * which is stored as "nail".
         */
        MAKEUP("makeup", "Look"),
        NAIL("nail", "NailLook"),
        JEWELRY("jewelry", "JewelryLook");

        public final String value;
        public final String typeName;

        LookCategory(String value, String typeName) {
            this.value = value;
            this.typeName = typeName;
        }

        /**
         * The category of a look type; a type of no other category is a makeup look.
         */
        public static LookCategory fromType(String typeName) {
            // The match ignores case, so "naillook" also gives NAIL.
            for (final LookCategory category : values()) {
                if (category.typeName.equalsIgnoreCase(typeName)) {
                    return category;
                }
            }
            // A null or unknown type, such as "Earrings", falls through to MAKEUP, because
            // equalsIgnoreCase(null) returns false.
            return MAKEUP;
        }
    }

    /**
     * Collects the fields of a LookType; each setter returns the builder so calls can be chained.
     */
    public static final class Builder {
        private final String guid;
        private int version;
        /**
         * Text fields default to "" rather than null, so an unset field reads as an empty string.
         */
        private String name = "";
        private String description = "";
        private String thumbnail = "";
        private String previewImage = "";
        private String source = "";
        private String supportedMode = "";
        private boolean downloaded;
        private String extraInfo = "";
        private String contentInfo = "";
        private String funStickerGuid = "";
        /**
         * Looks default to the makeup category unless setCategory is called.
         */
        private String category = LookCategory.MAKEUP.value;

        /**
         * Only the guid is required; version starts at 0 and downloaded at false.
         */
        public Builder(String guid) {
            this.guid = guid;
        }

        /**
         * Starts from every field of an existing look, so a caller can change a few fields and
         * build a new LookType with the same guid.
         */
        public Builder(LookType lookType) {
            guid = lookType.guid;
            version = lookType.version;
            name = lookType.name;
            description = lookType.description;
            thumbnail = lookType.thumbnail;
            previewImage = lookType.previewImage;
            source = lookType.source;
            supportedMode = lookType.supportedMode;
            downloaded = lookType.downloaded;
            extraInfo = lookType.extraInfo;
            contentInfo = lookType.contentInfo;
            funStickerGuid = lookType.funStickerGuid;
            category = lookType.category;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public Builder setPreviewImage(String previewImage) {
            this.previewImage = previewImage;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setSupportedMode(String supportedMode) {
            this.supportedMode = supportedMode;
            return this;
        }

        public Builder setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setContentInfo(String contentInfo) {
            this.contentInfo = contentInfo;
            return this;
        }

        /**
         * Takes the raw string without checking it against the LookCategory values.
         */
        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        /**
         * Replaces the "" default with whatever is passed, null included.
         */
        public Builder setFunStickerGuid(String funStickerGuid) {
            this.funStickerGuid = funStickerGuid;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new LookType holding the builder's
         * current fields.
         */
        public LookType build() {
            return new LookType(this);
        }
    }
}
