/*
 * Models the JSON body of a tag metadata reply as a tree that Gson fills by reflection.
 * TagMetadataResponse holds a TagData result and a message digest. TagData holds a list of TagType
 * plus a SubTypeInfo map, each TagType holds TagGroups, and each TagGroup holds Tags. Every field
 * starts from a default set inline or in a package-private no-arg constructor, and Gson overwrites
 * only the fields whose keys appear in the JSON. So absent keys read back as empty lists, empty
 * strings, false or an id of -1.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.tagging;

import android.text.TextUtils;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TagMetadataResponse extends GsonBaseResponse
{
    /**
     * Defaults to an empty TagData so getResult does not return null when the reply has no result
     * key.
     */
    private final TagData result = new TagData();
    @SerializedName("messagedigest")
    private final String messageDigest;

    public TagMetadataResponse()
    {
        // Assigned here rather than inline so the compiler does not inline a constant over the value Gson sets
        messageDigest = "";
    }

    public final TagData getResult()
    {
        return result;
    }

    public final String getMessageDigest()
    {
        return messageDigest;
    }

    public static final class TagData
    {
        /**
         * Left as the immutable empty list when the JSON omits this key, so callers can iterate
         * without a null check but cannot add to it; the other list fields behave the same.
         */
        private final List<TagType> types = Collections.emptyList();
        private final SubTypeInfo info = new SubTypeInfo();

        TagData()
        {
        }

        public final List<TagType> getTypes()
        {
            return types;
        }

        public final SubTypeInfo getInfo()
        {
            return info;
        }

        public static final class SubTypeInfo
        {
            private final Map<String, Map<String, String>> items = Collections.emptyMap();

            SubTypeInfo()
            {
            }

            /**
             * Looks guid3D up in items, then reads its subType entry; a null items map, a missing
             * guid, a missing subType key or an empty string all give absent. For example, with
             * items {"g": {"subType": "x"}}, getSubType("g") is Optional.of("x") and
             * getSubType("h") is absent.
             */
            public final Optional<String> getSubType(String guid3D)
            {
                final Map<String, String> innerMap = items != null ? items.get(guid3D) : null;
                final String value = innerMap != null ? innerMap.get("subType") : null;
                return Optional.fromNullable(!TextUtils.isEmpty(value) ? value : null);
            }
        }

        public static final class TagType
        {
            private final String type;
            private final List<TagGroup> tagGroups = Collections.emptyList();
            private final List<String> guid3Ds = Collections.emptyList();

            TagType()
            {
                // Assigned in the constructor for the same reason as messageDigest, so getType
                // returns the value Gson wrote.
                type = "";
            }

            public final String getType()
            {
                return type;
            }

            public final List<TagGroup> getTagGroups()
            {
                return tagGroups;
            }

            public final List<String> getGuid3Ds()
            {
                return guid3Ds;
            }

            public static final class TagGroup
            {
                private final long id;
                private final String name;
                private final boolean isFreeTag;
                private final List<Tag> tags = Collections.emptyList();

                TagGroup()
                {
                    // These defaults stay when the JSON lacks the keys: id reads -1, name is empty
                    // and isFreeTag is false.
                    id = -1;
                    name = "";
                    isFreeTag = false;
                }

                public final long getId()
                {
                    return id;
                }

                public final String getName()
                {
                    return name;
                }

                public final boolean isFreeTag()
                {
                    return isFreeTag;
                }

                public final List<Tag> getTags()
                {
                    return tags;
                }

                public static final class Tag
                {
                    private final long id;
                    private final String name;
                    private final List<String> guids = Collections.emptyList();
                    private final String imgURL;

                    Tag()
                    {
                        // Same defaults as TagGroup: a missing id reads -1, and a missing name or
                        // imgURL reads as an empty string.
                        id = -1;
                        name = "";
                        imgURL = "";
                    }

                    public final long getId()
                    {
                        return id;
                    }

                    public final String getName()
                    {
                        return name;
                    }

                    public final List<String> getGuids()
                    {
                        return guids;
                    }

                    public final String getImgURL()
                    {
                        return imgURL;
                    }
                }
            }
        }
    }
}
