package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fun sticker template: stickers that follow the faces (in groups), stickers over the whole
 * scene, the face event that plays them and the face distortions, with the folder of their files.
 * NULL is the template of no stickers.
 */
public final class FunStickerTemplate {
    public static final FunStickerTemplate NULL = new FunStickerTemplate("", "", Collections.emptyList(),
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

    /** The template version that this SDK reads. */
    public static final int SUPPORTED_VERSION = 5;

    private final String guid;
    private final String folderPath;
    private final int version;
    private final List<FaceStickerGroup> faceStickerGroups;
    private final List<Sticker> sceneStickers;
    private final List<Event> events;
    private final List<FaceDistortion> faceDistortions;

    public FunStickerTemplate(String guid, String folderPath, List<FaceStickerGroup> faceStickerGroups,
                              List<Sticker> sceneStickers, List<Event> events, List<FaceDistortion> faceDistortions) {
        this(guid, folderPath, SUPPORTED_VERSION, faceStickerGroups, sceneStickers, events, faceDistortions);
    }

    public FunStickerTemplate(String guid, String folderPath, int version, List<FaceStickerGroup> faceStickerGroups,
                              List<Sticker> sceneStickers, List<Event> events, List<FaceDistortion> faceDistortions) {
        this.guid = guid;
        this.version = version;
        this.folderPath = folderPath;
        this.faceStickerGroups = new ArrayList<>(faceStickerGroups);
        this.sceneStickers = new ArrayList<>(sceneStickers);
        this.events = new ArrayList<>(events);
        this.faceDistortions = new ArrayList<>(faceDistortions);
    }

    /** Only a template with a GUID shows anything. */
    public boolean isValid() {
        return !guid.isEmpty();
    }

    public String getGuid() {
        return guid;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public int getVersion() {
        return version;
    }

    /** A template newer than this SDK's version can't be shown. */
    public boolean isSupportedVersion() {
        return version <= SUPPORTED_VERSION;
    }

    public List<FaceStickerGroup> getFaceStickerGroups() {
        return faceStickerGroups;
    }

    public List<Sticker> getSceneStickers() {
        return sceneStickers;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<FaceDistortion> getFaceDistortions() {
        return faceDistortions;
    }

    /** What a template asks the user to do to start its stickers. */
    public enum ActionHint {
        MOUTH_OPEN, BLINK
    }

    /** An animation file of the template, with the face event that starts it (an EventType ordinal). */
    public static class StickerLayer {
        public enum EventType {
            NONE, EYE_BLINKING_EVENT, EYE_BLINKING_EVENT_ONCE, MOUTH_OPENING_EVENT, MOUTH_OPENING_EVENT_ONCE,
            MOUTH_CLOSING_EVENT, MOUTH_CLOSING_EVENT_ONCE
        }

        public String file_name = "";
        public int event_type;
        /** The overlay file drawn over the animation, or null for none. */
        public String overlay;

        public String getStickerPath(String parentPath) {
            return parentPath + "/" + file_name;
        }

        public int getEventType() {
            return event_type;
        }
    }

    public static class Sticker extends StickerLayer {
    }

    /** A sticker placed on a face model. */
    public static final class FaceSticker extends Sticker {
        public PointF model_offset = new PointF();
        public float model_scale_ratio;
        public float model_depth_ratio;
        public List<PointF> image_anchor_point = new ArrayList<>();
        public int sticker_flags;

        public int getStickerFlags() {
            return sticker_flags;
        }
    }

    /** A sticker over the whole scene, cut by its cap insets. */
    public static final class SceneSticker extends Sticker {
        public int scene_index;
        public int scene_flags;
        public int capInsetTop;
        public int capInsetBottom;

        public int getSceneIndex() {
            return scene_index;
        }

        public int getSceneFlags() {
            return scene_flags;
        }
    }

    public static final class FaceStickerGroup {
        private final List<FaceSticker> faceStickers;

        public FaceStickerGroup(List<FaceSticker> faceStickers) {
            this.faceStickers = new ArrayList<>(faceStickers);
        }

        public List<FaceSticker> getFaceStickers() {
            return faceStickers;
        }
    }

    /** The face event of the template and its value. */
    public static final class Event {
        private final int eventId;
        private final int eventValue;

        public Event(int eventId, int eventValue) {
            this.eventId = eventId;
            this.eventValue = eventValue;
        }

        public int getEventId() {
            return eventId;
        }

        public int getEventValue() {
            return eventValue;
        }
    }

    /** A face distortion model file; NONE is no distortion. */
    public static final class FaceDistortion {
        public static final FaceDistortion NONE = new FaceDistortion("", false);

        public final String file_name;
        public final boolean enabled;

        public FaceDistortion(String file_name, boolean enabled) {
            this.file_name = file_name;
            this.enabled = enabled;
        }

        public String getFilePath(String folderPath) {
            return folderPath + "/" + file_name;
        }
    }
}
