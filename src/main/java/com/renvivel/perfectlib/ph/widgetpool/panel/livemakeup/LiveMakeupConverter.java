/*
 * Turns the live camera makeup state held by a LiveSettingCtrl into the data objects that a
 * DataEditSourceRegistry holds. buildMakeupData walks every BeautyMode, keeps the enabled modes
 * that pass a pattern-GUID filter, and dispatches each one to a per-mode getter. The getters read
 * colors, GUIDs, set ids and payloads from the controller, and several of them share
 * getMakeupParams. Skus do not come from the controller. They come from a static cache keyed by
 * controller, then mode, then item subtype, and setSku fills that cache. Any mode or subtype that
 * was never given a sku therefore produces a null sku in the built data.
 */
package com.renvivel.perfectlib.ph.widgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.makeupcam.camera.BackgroundPayload;
import com.renvivel.perfectlib.makeupcam.camera.BlushPayload;
import com.renvivel.perfectlib.makeupcam.camera.EarringsPayload;
import com.renvivel.perfectlib.makeupcam.camera.EyeShadowLinerPayload;
import com.renvivel.perfectlib.makeupcam.camera.FaceContourPayload;
import com.renvivel.perfectlib.makeupcam.camera.FaceContourSettingHelper;
import com.renvivel.perfectlib.makeupcam.camera.HairDyePayload;
import com.renvivel.perfectlib.makeupcam.camera.LipLinerPayload;
import com.renvivel.perfectlib.makeupcam.camera.LiveSettingCtrl;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.BackgroundData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.BlushData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.EarringsData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.EyeBrowData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.EyeContactData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.EyeShadowData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.EyewearData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.FaceArtData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.FaceContourData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.HairDyeData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.LipLinerData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.LipstickData;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.LipstickPoint;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.MakeupParams;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry.SkinTonerData;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LiveMakeupConverter {

    /**
     * Nested lookup from controller to beauty mode to item subtype to Sku, shared by all callers.
     * setSku is the only method that writes skus into it, and getSku reads them back out.
     */
    private static final Map<LiveSettingCtrl, Map<BeautyMode, Map<ItemSubType, Sku>>> skuCache = new HashMap<>();

    /**
     * Returns the controller's mode map. On first access it creates an empty EnumMap and stores
     * it, so even a read through getSku adds an entry for the controller.
     */
    private static Map<BeautyMode, Map<ItemSubType, Sku>> getSkusByMode(LiveSettingCtrl liveSettingCtrl) {
        Map<BeautyMode, Map<ItemSubType, Sku>> modeToSuBTypeToSku = skuCache.get(liveSettingCtrl);
        if (modeToSuBTypeToSku == null) {
            modeToSuBTypeToSku = new EnumMap<>(BeautyMode.class);
            skuCache.put(liveSettingCtrl, modeToSuBTypeToSku);
        }
        return modeToSuBTypeToSku;
    }

    /**
     * Returns null when no subtype map exists for the mode. It also returns null when that map has
     * no entry for the subtype, or when null was explicitly stored there.
     */
    private static Sku getSku(final LiveSettingCtrl liveSettingCtrl, final BeautyMode beautyMode, final ItemSubType itemSubType) {
        final Map<ItemSubType, Sku> suBTypeToSku = getSkusByMode(liveSettingCtrl).get(beautyMode);
        if (suBTypeToSku == null) {
            return null;
        }
        return suBTypeToSku.get(itemSubType);
    }

    /**
     * Returns null if the controller has no EYE_SHADOW colors or its payload is not an
     * EyeShadowLinerPayload. Otherwise it pairs the converted settings with the NONE-subtype sku
     * and the mode's sku set id.
     */
    public static EyeShadowData getEyeShadow(LiveSettingCtrl liveSettingCtrl) {
        if (liveSettingCtrl.getMakeupColors(BeautyMode.EYE_SHADOW) == null) {
            return null;
        }
        if (!(liveSettingCtrl.getPayload(BeautyMode.EYE_SHADOW) instanceof EyeShadowLinerPayload)) {
            return null;
        }
        // The cast inside getEyeShadowSettings is only reached after the instanceof check above
        // has passed.
        final List<EyeShadowData.EyeShadowSetting> transform = getEyeShadowSettings(liveSettingCtrl, BeautyMode.EYE_SHADOW);
        return new EyeShadowData(getDefaultSku(liveSettingCtrl, BeautyMode.EYE_SHADOW), transform, liveSettingCtrl.getSkuSetId(BeautyMode.EYE_SHADOW));
    }

    /**
     * Guava's Lists.transform returns a lazy view rather than a copy. Each EyeShadowSetting is
     * built when an element is read, so the view follows later changes to the payload's settings
     * list.
     */
    private static List<EyeShadowData.EyeShadowSetting> getEyeShadowSettings(LiveSettingCtrl liveSettingCtrl, BeautyMode beautyMode) {
        return Lists.transform(
                ((EyeShadowLinerPayload) liveSettingCtrl.getPayload(beautyMode)).getSettings(),
                setting -> new EyeShadowData.EyeShadowSetting(
                        setting.getPatternId(),
                        setting.getPaletteId(),
                        setting.getSubPaletteId(),
                        setting.getPaletteColorIndex(),
                        setting.getPatternMaskIndex(),
                        setting.getColors()));
    }

    /**
     * The mode-wide MakeupParams is computed first because both branches need it. A null setting
     * yields a placeholder: the NONE-subtype sku, empty ids, no colors, intensity 0 and indices of
     * -1.
     */
    public static FaceContourData getFaceContour(LiveSettingCtrl liveSettingCtrl, FaceContourPayload.Setting setting) {
        final MakeupParams makeupParams = getMakeupParams(liveSettingCtrl, BeautyMode.FACE_CONTOUR);
        if (setting == null) {
            return new FaceContourData(makeupParams.getSku(), "", "", "", Collections.emptyList(), 0, 0, -1, -1);
        }

        // The sku is looked up under the setting's own item subtype, not NONE, so highlight and
        // contour can carry different skus. The intensity still comes from the shared FACE_CONTOUR
        // colors.
        FaceContourData faceContourData = new FaceContourData(
                getSku(
                        liveSettingCtrl,
                        BeautyMode.FACE_CONTOUR,
                        setting.getItemSubType()),
                setting.getPatternId(),
                setting.getPaletteId(),
                setting.getSkuSetId(),
                setting.getMakeupColors(),
                makeupParams.getIntensity(),
                0,
                setting.getPatternMaskIndex(),
                setting.getPaletteColorIndex());
        // The apply serial is not a constructor argument, so it is copied from the setting
        // afterwards.
        faceContourData.setApplySN(setting.getApplySN());
        return faceContourData;
    }

    public static void setSku(final LiveSettingCtrl liveSettingCtrl, BeautyMode beautyMode, Sku sku) {
        // Stores under ItemSubType.NONE, which is the subtype that getDefaultSku reads back.
        setSku(liveSettingCtrl, beautyMode, sku, ItemSubType.NONE);
    }

    /**
     * Creates the subtype map for the mode on first use. Storing a null sku leaves an entry that
     * getSku reads as null, the same result as having no sku.
     */
    public static void setSku(final LiveSettingCtrl liveSettingCtrl, BeautyMode beautyMode, Sku sku, ItemSubType itemSubType) {
        final Map<BeautyMode, Map<ItemSubType, Sku>> modeToItemSubTypeToSku = getSkusByMode(liveSettingCtrl);
        Map<ItemSubType, Sku> subTypeToSku = modeToItemSubTypeToSku.get(beautyMode);
        if (subTypeToSku == null) {
            subTypeToSku = new EnumMap<>(ItemSubType.class);
        }
        subTypeToSku.put(itemSubType, sku);
        // Putting the map back matters only when it was just created; for an existing map this
        // replaces it with itself.
        modeToItemSubTypeToSku.put(beautyMode, subTypeToSku);
    }

    /**
     * Follows the same checks as getEyeShadow but for EYE_LINES. Both methods return
     * EyeShadowData, and buildMakeupData hands both results to the same setter.
     */
    public static EyeShadowData getEyeLines(LiveSettingCtrl liveSettingCtrl) {
        if (liveSettingCtrl.getMakeupColors(BeautyMode.EYE_LINES) == null) {
            return null;
        }
        if (!(liveSettingCtrl.getPayload(BeautyMode.EYE_LINES) instanceof EyeShadowLinerPayload)) {
            return null;
        }
        final List<EyeShadowData.EyeShadowSetting> transform = getEyeShadowSettings(liveSettingCtrl, BeautyMode.EYE_LINES);
        return new EyeShadowData(getDefaultSku(liveSettingCtrl, BeautyMode.EYE_LINES), transform, liveSettingCtrl.getSkuSetId(BeautyMode.EYE_LINES));
    }

    /**
     * Only CUBE_EYEWEAR and REAL_3D_EYEWEAR are accepted; any other mode throws
     * IllegalArgumentException. The result carries only the sku, sku item GUID and pattern GUID.
     */
    public static EyewearData getEyewear(LiveSettingCtrl liveSettingCtrl,
                                         BeautyMode beautyMode) {
        if (beautyMode != BeautyMode.CUBE_EYEWEAR && beautyMode != BeautyMode.REAL_3D_EYEWEAR) {
            throw new IllegalArgumentException("Unsupported mode " + beautyMode);
        }
        final MakeupParams makeupParams = getMakeupParams(liveSettingCtrl, beautyMode);
        return new EyewearData(makeupParams.getSku(), makeupParams.getSkuItemGuid(), makeupParams.getPatternGuid());
    }

    /**
     * Returns null when BLUSH has no colors or its payload is not a BlushPayload. Unlike the eye
     * shadow data, no sku set id is passed on.
     */
    public static BlushData getBlush(LiveSettingCtrl liveSettingCtrl) {
        if (liveSettingCtrl.getMakeupColors(BeautyMode.BLUSH) == null) {
            return null;
        }
        if (!(liveSettingCtrl.getPayload(BeautyMode.BLUSH) instanceof BlushPayload)) {
            return null;
        }
        // This is another lazy Guava view, so each BlushSetting is created on access.
        List<BlushData.BlushSetting> transform = Lists.transform(
                ((BlushPayload) liveSettingCtrl.getPayload(BeautyMode.BLUSH)).getSettings(),
                setting -> new BlushData.BlushSetting(
                        setting.getPatternId(),
                        setting.getPaletteId(),
                        setting.getSubPaletteId(),
                        setting.getPaletteColorIndex(),
                        setting.getPatternMaskIndex(),
                        setting.getColors()));
        return new BlushData(getDefaultSku(liveSettingCtrl, BeautyMode.BLUSH), transform);
    }

    /**
     * The default sku is the one stored under ItemSubType.NONE for the mode.
     */
    private static Sku getDefaultSku(LiveSettingCtrl liveSettingCtrl, BeautyMode beautyMode) {
        return getSku(liveSettingCtrl, beautyMode, ItemSubType.NONE);
    }

    /**
     * The payload is cast unchecked. A null payload passes through the cast as null, while a
     * payload of another type throws ClassCastException.
     */
    public static BackgroundData getBackground(LiveSettingCtrl liveSettingCtrl) {
        final MakeupParams makeupParams = getMakeupParams(liveSettingCtrl, BeautyMode.BACKGROUND);
        return new BackgroundData(makeupParams.getSku(), (BackgroundPayload) liveSettingCtrl.getPayload(BeautyMode.BACKGROUND));
    }

    /**
     * Copies the controller's lipstick colors into a new list, which stays empty when the
     * controller has none.
     */
    public static LipstickData getLipstick(LiveSettingCtrl liveSettingCtrl) {
        List<YMKPrimitiveData.MakeupColor> color = new ArrayList<>();
        final List<YMKPrimitiveData.MakeupColor> colorList = liveSettingCtrl.getMakeupColors(BeautyMode.LIP_STICK);
        if (colorList != null) {
            color.addAll(colorList);
        }
        // Brightness is the first color's intensity, or the mode default when
        // MoreCollections.isEmpty reports no colors.
        int brightness = MoreCollections.isEmpty(colorList) ? LiveSettingCtrl.getDefaultIntensity(BeautyMode.LIP_STICK) : colorList.get(0).getIntensity();
        String applySN = liveSettingCtrl.getSkuSetId(BeautyMode.LIP_STICK);
        String patternGuid = liveSettingCtrl.getPatternGuid(BeautyMode.LIP_STICK);
        String paletteGuid = liveSettingCtrl.getPaletteGuid(BeautyMode.LIP_STICK);
        return new LipstickData(
                getDefaultSku(liveSettingCtrl, BeautyMode.LIP_STICK),
                patternGuid,
                paletteGuid,
                applySN,
                getLipstickGuid(BeautyMode.LIP_STICK, liveSettingCtrl.getPaletteGuid(BeautyMode.LIP_STICK)),
                color,
                brightness == -1 ? LiveSettingCtrl.getDefaultIntensity(BeautyMode.LIP_STICK) : brightness,
                0,
                new LipstickPoint(0, 0, 0, 0),
                0);
    }

    /**
     * Like getBackground, this casts the EARRINGS payload unchecked and takes the sku and item
     * GUID from getMakeupParams.
     */
    public static EarringsData getEarrings(LiveSettingCtrl liveSettingCtrl) {
        final MakeupParams makeupParams = getMakeupParams(liveSettingCtrl, BeautyMode.EARRINGS);
        return new EarringsData(makeupParams.getSku(),
                makeupParams.getSkuItemGuid(),
                (EarringsPayload) liveSettingCtrl.getPayload(BeautyMode.EARRINGS));
    }

    /**
     * Gathers the common fields for a mode: the NONE-subtype sku, the GUIDs and sku set id from
     * the controller, the colors, and the intensity. The lipstick GUID is set only for LIP_STICK.
     */
    public static MakeupParams getMakeupParams(LiveSettingCtrl liveSettingCtrl,
                                               BeautyMode beautyMode) {
        int intensity;
        // A new list holding the same color objects, so the MakeupParams does not keep the
        // controller's own list.
        List<YMKPrimitiveData.MakeupColor> color = new ArrayList<>();
        // Nulls.toEmpty lets a missing color list be handled as an empty one, which the isEmpty
        // check below relies on.
        final List<YMKPrimitiveData.MakeupColor> colorList = Nulls.toEmpty(liveSettingCtrl.getMakeupColors(beautyMode));
        color.addAll(colorList);
        // Intensity is the first color's value, or the mode default when there are no colors. Any
        // value at or below zero is then replaced too: first intensity 35 gives 35, while 0 or -1
        // gives the default.
        intensity = colorList.isEmpty() ? LiveSettingCtrl.getDefaultIntensity(beautyMode) : colorList.get(0).getIntensity();
        return new MakeupParams(getDefaultSku(liveSettingCtrl, beautyMode),
                liveSettingCtrl.getSkuItemGuid(beautyMode),
                liveSettingCtrl.getPatternGuid(beautyMode),
                liveSettingCtrl.getPaletteGuid(beautyMode),
                liveSettingCtrl.getSkuSetId(beautyMode),
                getLipstickGuid(beautyMode, liveSettingCtrl.getPaletteGuid(beautyMode)),
                color, intensity <= 0 ? LiveSettingCtrl.getDefaultIntensity(beautyMode) : intensity);
    }

    /**
     * Collects the non-empty pattern GUIDs of FACE_ART and then FACE_ART_LAYER_2, in that order,
     * without checking whether either mode is enabled. The list holds zero, one or two GUIDs.
     */
    public static FaceArtData getFaceArt(LiveSettingCtrl liveSettingCtrl) {
        final FaceArtData faceArtData = new FaceArtData();
        final List<String> allPatternGUIDs = new ArrayList<>();
        final List<BeautyMode> faceArts = Arrays.asList(BeautyMode.FACE_ART, BeautyMode.FACE_ART_LAYER_2);
        for (BeautyMode type : faceArts) {
            final String patternGuid = liveSettingCtrl.getPatternGuid(type);
            if (!TextUtils.isEmpty(patternGuid)) {
                allPatternGUIDs.add(patternGuid);
            }
        }
        faceArtData.setPatternGuids(allPatternGUIDs); // may be empty
        return faceArtData;
    }

    /**
     * The payload is attached only when it is a HairDyePayload. A null payload or one of another
     * type falls back to the constructor that takes only the params.
     */
    public static HairDyeData getHairDye(LiveSettingCtrl liveSettingCtrl) {
        MakeupParams makeupParams = getMakeupParams(liveSettingCtrl, BeautyMode.HAIR_DYE);
        Object hairDyePayload = liveSettingCtrl.getPayload(BeautyMode.HAIR_DYE);
        if (hairDyePayload instanceof HairDyePayload) {
            return new HairDyeData(
                    makeupParams,
                    (HairDyePayload) hairDyePayload);
        }
        return new HairDyeData(makeupParams);
    }

    /**
     * Returns null for every mode except LIP_STICK, and also when TemplateUtils finds no lipstick
     * style for the palette GUID.
     */
    private static String getLipstickGuid(BeautyMode beautyMode, String paletteGuid) {
        if (beautyMode != BeautyMode.LIP_STICK) {
            return null;
        }
        final YMKPrimitiveData.LipstickStyle lipstickPalette = TemplateUtils.getLipstickStyle(paletteGuid);
        return lipstickPalette != null ? lipstickPalette.getGuid() : null;
    }

    /**
     * Returns null when LIP_LINER has no colors or its payload is not a LipLinerPayload. Otherwise
     * the settings are mapped through a lazy Guava view and paired with the NONE-subtype sku.
     */
    public static LipLinerData getLipLiner(LiveSettingCtrl liveSettingCtrl) {
        if (liveSettingCtrl.getMakeupColors(BeautyMode.LIP_LINER) == null) {
            return null;
        }
        if (!(liveSettingCtrl.getPayload(BeautyMode.LIP_LINER) instanceof LipLinerPayload)) {
            return null;
        }
        final List<LipLinerData.LipLinerSetting> transform = Lists.transform(
                ((LipLinerPayload) liveSettingCtrl.getPayload(BeautyMode.LIP_LINER)).getSettings(),
                setting -> new LipLinerData.LipLinerSetting(
                        setting.getPatternId(),
                        setting.getPaletteId(),
                        setting.getSubPaletteId(),
                        setting.getPaletteColorIndex(),
                        setting.getPatternMaskIndex(),
                        setting.getColors()));
        return new LipLinerData(
                getDefaultSku(liveSettingCtrl,
                        BeautyMode.LIP_LINER), transform);
    }

    /**
     * Build {@link DataEditSourceRegistry} from the enabled beauty modes.
     */
    public static DataEditSourceRegistry buildMakeupData(final LiveSettingCtrl liveSettingCtrl) {
        // Builds a fresh registry on every call, so the result reflects only the controller's
        // current state and the sku cache.
        final DataEditSourceRegistry dataEditSourceRegistry = new DataEditSourceRegistry();
        dataEditSourceRegistry.setVersion(70);
        final List<BeautyMode> reshapes = new ArrayList<>();
        // Modes are visited in BeautyMode declaration order. EYE_SHADOW and EYE_LINES both call
        // setEyeShadowLiner, and the two eyewear modes both call setEyewear, so the mode declared
        // later makes its call second.
        for (final BeautyMode mode : BeautyMode.values()) {
            if (!liveSettingCtrl.isEnabled(mode)) {
                continue;
            }
            // First filter: FACE_RESHAPE, EYE_SIZE, HAIR_DYE and SKIN_TONER go ahead without a
            // pattern GUID. Any other mode without one is skipped unless it is FACE_CONTOUR,
            // EARRINGS or BACKGROUND. The continue targets the for loop, so a skipped mode is not
            // collected as a reshape either.
            switch (mode) {
                case FACE_RESHAPE:
                case EYE_SIZE:
                case HAIR_DYE:
                case SKIN_TONER:
                    break;
                default:
                    if (liveSettingCtrl.getPatternGuid(mode) == null && mode != BeautyMode.FACE_CONTOUR && mode != BeautyMode.EARRINGS && mode != BeautyMode.BACKGROUND) {
                        continue;
                    }
                    break;
            }
            // Dispatches to each mode's getter. Modes with no case here, such as FACE_RESHAPE and
            // EYE_SIZE, set nothing, but they can still be collected as reshapes below. Getters
            // that return null pass that null straight to the setter.
            switch (mode) {
                case SKIN_TONER:
                    // The SkinTonerData is built from the shared params, leaving out the pattern
                    // GUID.
                    final MakeupParams skinToner = getMakeupParams(liveSettingCtrl, BeautyMode.SKIN_TONER);
                    dataEditSourceRegistry.setSkinToner(new SkinTonerData(skinToner.getSku(),
                            skinToner.getPaletteGuid(),
                            skinToner.getSkuSetId(),
                            skinToner.getMakeupColors(),
                            skinToner.getIntensity()));
                    break;
                case HAIR_DYE:
                    final HairDyeData hairDyeData = getHairDye(liveSettingCtrl);
                    dataEditSourceRegistry.setHairDye(hairDyeData);
                    break;
                case EYE_SHADOW:
                    final EyeShadowData eyeShadow = getEyeShadow(liveSettingCtrl);
                    dataEditSourceRegistry.setEyeShadowLiner(eyeShadow);
                    break;
                case EYE_LINES:
                    final EyeShadowData eyeLines = getEyeLines(liveSettingCtrl);
                    dataEditSourceRegistry.setEyeShadowLiner(eyeLines);
                    break;
                case EYE_LASHES:
                    dataEditSourceRegistry.setEyeLashes(getMakeupParams(liveSettingCtrl, BeautyMode.EYE_LASHES));
                    break;
                case BLUSH:
                    BlushData blush = getBlush(liveSettingCtrl);
                    dataEditSourceRegistry.setBlush(blush);
                    break;
                case LIP_STICK:
                    LipstickData lipstick = getLipstick(liveSettingCtrl);
                    dataEditSourceRegistry.setLipstick(lipstick);
                    break;
                case EYE_BROW:
                    final MakeupParams eyeBrow = getMakeupParams(liveSettingCtrl, BeautyMode.EYE_BROW);
                    dataEditSourceRegistry.setEyeBrow(new EyeBrowData(eyeBrow.getSku(),
                            eyeBrow.getPatternGuid(),
                            eyeBrow.getPaletteGuid(),
                            eyeBrow.getSkuSetId(),
                            eyeBrow.getMakeupColors(),
                            eyeBrow.getIntensity(),
                            liveSettingCtrl.getEyebrowSetting()));
                    break;
                case EYE_CONTACT:
                    final MakeupParams eyeContact = getMakeupParams(liveSettingCtrl, BeautyMode.EYE_CONTACT);
                    // The colors are copied again from the controller rather than taken from
                    // eyeContact, and the controller's size intensity is added.
                    dataEditSourceRegistry.setEyeContact(new EyeContactData(eyeContact.getSku(),
                            eyeContact.getPatternGuid(),
                            eyeContact.getPaletteGuid(),
                            eyeContact.getSkuSetId(),
                            new ArrayList<>(Nulls.toEmpty(liveSettingCtrl.getMakeupColors(BeautyMode.EYE_CONTACT))),
                            eyeContact.getIntensity(),
                            liveSettingCtrl.getSizeIntensity()));
                    break;
                case REAL_3D_EYEWEAR:
                    final EyewearData eyewearData = getEyewear(liveSettingCtrl, BeautyMode.REAL_3D_EYEWEAR);
                    dataEditSourceRegistry.setEyewear(eyewearData);
                    break;
                case CUBE_EYEWEAR:
                    final EyewearData cubeEyewearData = getEyewear(liveSettingCtrl, BeautyMode.CUBE_EYEWEAR);
                    dataEditSourceRegistry.setEyewear(cubeEyewearData);
                    break;
                case EARRINGS:
                    final EarringsData earrings = getEarrings(liveSettingCtrl);
                    dataEditSourceRegistry.setEarrings(earrings);
                    break;
                case FACE_CONTOUR:
                    // FACE_CONTOUR produces two entries, highlight and contour, from the two
                    // settings FaceContourSettingHelper returns. A null setting becomes the
                    // placeholder built by getFaceContour.
                    dataEditSourceRegistry.setHighlight(LiveMakeupConverter.getFaceContour(liveSettingCtrl, FaceContourSettingHelper.getHighlightSetting(liveSettingCtrl)));
                    dataEditSourceRegistry.setContour(LiveMakeupConverter.getFaceContour(liveSettingCtrl, FaceContourSettingHelper.getContourSetting(liveSettingCtrl)));
                    break;
                case LIP_LINER:
                    final LipLinerData lipLinerData = getLipLiner(liveSettingCtrl);
                    dataEditSourceRegistry.setLipLiner(lipLinerData);
                    break;
                case CONCEALER:
                    dataEditSourceRegistry.setConcealer(getMakeupParams(liveSettingCtrl, BeautyMode.CONCEALER));
                    break;
                case BRONZER:
                    dataEditSourceRegistry.setBronzer(getMakeupParams(liveSettingCtrl, BeautyMode.BRONZER));
                    break;
                case BACKGROUND:
                    dataEditSourceRegistry.setBackground(getBackground(liveSettingCtrl));
                    break;
            }
            // Collects every enabled mode that passed the filter and reports isReshape, whether or
            // not the switch above handled it.
            if (mode.isReshape()) {
                reshapes.add(mode);
            }
        }
        // setReshapeModes is only called when at least one reshape mode was collected; otherwise
        // the registry keeps whatever it starts with.
        if (!reshapes.isEmpty()) {
            dataEditSourceRegistry.setReshapeModes(reshapes);
        }
        return dataEditSourceRegistry;
    }
}
