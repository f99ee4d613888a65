/*
 * Describes a background effect as value objects: a payload wraps one BackgroundSetting, which
 * holds a root folder and two ordered sticker lists. Equality runs down that chain, so
 * isSameBackgroundPayload, BackgroundSetting.equals and BackgroundSticker.equals compare every
 * field rather than identity.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A background effect: the sticker layers drawn before and behind the person, or none (null). */
public final class BackgroundPayload {
    private final BackgroundSetting backgroundSetting;

    public BackgroundPayload(BackgroundSetting backgroundSetting) {
        this.backgroundSetting = backgroundSetting;
    }

    public BackgroundSetting getBackgroundSetting() {
        return backgroundSetting;
    }

    /** True when both payloads show the same layers from the same folder. */
    public boolean isSameBackgroundPayload(BackgroundPayload other) {
        // Two payloads with no setting (null) count as the same, but a null other payload never
        // does.
        return other != null && Objects.equals(backgroundSetting, other.backgroundSetting);
    }

    /** The layers of one background, with the folder that their files lie in. */
    public static final class BackgroundSetting {
        public final String rootFolder;
        public final List<BackgroundSticker> foregrounds;
        public final List<BackgroundSticker> backgrounds;

        public BackgroundSetting(String rootFolder, List<BackgroundSticker> foregrounds, List<BackgroundSticker> backgrounds) {
            this.rootFolder = rootFolder;
            // Copies the lists, so later changes to the caller's lists don't change this setting's
            // equality or hash. A null list throws NullPointerException here.
            this.foregrounds = new ArrayList<>(foregrounds);
            this.backgrounds = new ArrayList<>(backgrounds);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BackgroundSetting)) {
                return false;
            }
            final BackgroundSetting other = (BackgroundSetting) o;
            // List equality depends on order: the same stickers in another order make a different
            // setting. rootFolder may be null on both sides and still match.
            return Objects.equals(rootFolder, other.rootFolder) && foregrounds.equals(other.foregrounds)
                    && backgrounds.equals(other.backgrounds);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, so equal settings give equal hashes, as
            // hash sets and maps need.
            return Objects.hash(rootFolder, foregrounds, backgrounds);
        }
    }

    /** One layer: an image file, or an animation ("animated") shown from its best frame. */
    public static final class BackgroundSticker {
        public final String fileName;
        public final String stickerType;
        public final String alignMode;
        public final int bestFrameIndex;

        public BackgroundSticker(String fileName, String stickerType, String alignMode, int bestFrameIndex) {
            this.fileName = fileName;
            this.stickerType = stickerType;
            this.alignMode = alignMode;
            this.bestFrameIndex = bestFrameIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BackgroundSticker)) {
                return false;
            }
            final BackgroundSticker other = (BackgroundSticker) o;
            // The nullable strings go through Objects.equals. bestFrameIndex is compared as a
            // plain int, so a sticker with index 0 and one with index 3 differ.
            return Objects.equals(fileName, other.fileName) && Objects.equals(stickerType, other.stickerType)
                    && Objects.equals(alignMode, other.alignMode) && bestFrameIndex == other.bestFrameIndex;
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileName, stickerType, alignMode, bestFrameIndex);
        }
    }
}
