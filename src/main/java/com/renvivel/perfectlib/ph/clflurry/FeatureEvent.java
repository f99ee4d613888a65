/*
 * Turns the makeup, reshape, jewelry and nail choices behind one applied look into string
 * parameters for an analytics event. The static apply helpers pick values from a MakeupParams or a
 * hand or accessory parameter and resolve palettes and patterns through TemplateCodec or
 * TemplateUtils. They write each value through putParam, which names the key from the event's
 * current feature prefix plus a suffix, so setFeature has to run before the put calls it should
 * affect. Multi-value fields are joined with "^". putUserSelectFeatures and putLiveSelections
 * record the chosen feature names, and build hands the finished mParams map to setParams.
 */
package com.renvivel.perfectlib.ph.clflurry;

import android.text.TextUtils;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.renvivel.common.utility.Lists;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.ApplyEffectUtility;
import com.renvivel.perfectlib.PerfectEffect;
import com.renvivel.perfectlib.makeupcam.camera.EarringsPayload;
import com.renvivel.perfectlib.makeupcam.camera.LiveSettingCtrl;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.utility.AccessoryParameter;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ph.widgetpool.panel.livemakeup.LiveMakeupConverter;
import com.renvivel.perfectlib.ymk.clflurry.BaseEvent;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.YMKFeatures;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FeatureEvent extends BaseEvent {

    /**
     * Only passes the id to the base class: unlike the two-argument constructor it neither sets
     * the feature nor calls init, so the event has no "ver" entry and no feature prefix until a
     * caller supplies one.
     */
    public FeatureEvent(String responseId) {
        super(responseId);
    }

    /**
     * Stores the feature first, so later un-prefixed puts use its apply prefix, and then init
     * creates the map and writes the "ver" entry.
     */
    protected FeatureEvent(String responseId, YMKFeatures.EventFeature feature) {
        super(responseId);
        this.feature = feature;
        init();
    }

    /**
     * Maps one beauty mode to the name recorded in "user_select_feature". Reshape modes get fixed
     * "reshape_*" names and never take the "_set" suffix. Smoother and whitener return an empty
     * string, which every caller drops. Every other mode uses an apply prefix with "_set" appended
     * when isSkuSet is true, so a prefix P becomes "P_set".
     */
    private static String getApplyName(BeautyMode beautyMode, DataEditSourceRegistry.MakeupParams param, boolean isSkuSet) {
        switch (beautyMode) {
            case FACE_RESHAPE:
            case FACE_RESHAPE_LEFT:
            case FACE_RESHAPE_RIGHT:
            case FACE_WIDTH: {
                return "reshape_face";
            }
            case SKIN_SMOOTHER:
            case TEETH_WHITENER: {
                return "";
            }
            case NOSE_SIZE:
            case NOSE_LENGTH:
            case NOSE_BRIDGE:
            case NOSE_TIP:
            case NOSE_WING:
            case NOSE_WIDTH: {
                return "reshape_nose";
            }
            case EYE_SIZE:
            case EYE_SIZE_LEFT:
            case EYE_SIZE_RIGHT:
            case EYE_WIDTH:
            case EYE_HEIGHT:
            case EYE_DISTANCE:
            case EYE_SLANT: {
                return "reshape_eye";
            }
            case LIP_SIZE:
            case LIP_WIDTH: {
                return "reshape_lip";
            }
            // Lip height and peak modes share the "reshape_lip" name with lip size and width, so
            // any mix of lip modes collapses to one entry in the caller's set.
            case LIP_HEIGHT:
            case LIP_HEIGHT_UPPER:
            case LIP_HEIGHT_LOWER:
            case LIP_PEAK: {
                return "reshape_lip";
            }
            case CHIN_RESHAPE:
            case CHIN_RESHAPE_LEFT:
            case CHIN_RESHAPE_RIGHT:
            case CHIN_LENGTH: {
                return "reshape_chin";
            }
            case FACE_CHEEKBONE: {
                return "reshape_cheekbone";
            }
            case FACE_JAW: {
                return "reshape_jaw";
            }
            // Other modes are named from their item subtype where one can be found. This is how an
            // eyelash or contour sku can report a finer feature than its beauty mode.
            default: {
                // A null param or a param without a sku leaves the name empty, which sends the
                // lookup below to the beauty mode's own prefix.
                String skuName = "";
                if (param != null && param.getSku() != null) {
                    skuName = param.getSku().getSubType();
                }
                ItemSubType subType = ItemSubType.of(beautyMode, skuName);
                // Both tests are needed. A subtype found for an empty sku name is not used, and a
                // NONE subtype falls back to the beauty mode's event feature.
                if (subType != ItemSubType.NONE && !TextUtils.isEmpty(skuName)) {
                    return subType.getEventFeature().getApplyPrefixName() + (isSkuSet ? "_set" : "");
                } else {
                    return beautyMode.getEventFeature().getApplyPrefixName() + (isSkuSet ? "_set" : "");
                }
            }
        }
    }

    /**
     * Writes "reshape_use" as the "^"-joined set of reshape names, one per beauty mode. It also
     * sets "user_select_feature" for the same modes, none of them marked as a sku set. The map
     * must already exist, because this writes to mParams directly. An empty or null list writes
     * nothing.
     */
    public final void putReshapeUse(List<BeautyMode> features) {
        if (MoreCollections.isEmpty(features)) {
            return;
        }
        String reshapeUse = null;
        // The all-false list built with nCopies has the same length as features, which
        // putUserSelectFeatures requires before it writes anything.
        putUserSelectFeatures(features, null, Collections.nCopies(features.size(), false));
        Set<String> reshapeUseSet = new HashSet<>();
        for (BeautyMode beautyMode : features) {
            switch (beautyMode) {
                case EYE_SIZE:
                    reshapeUse = "eyesize_overall";
                    break;
                case EYE_SIZE_LEFT:
                    reshapeUse = "eyesize_left";
                    break;
                case EYE_SIZE_RIGHT:
                    reshapeUse = "eyesize_right";
                    break;
                case FACE_RESHAPE:
                    reshapeUse = "faceshape_overall";
                    break;
                case FACE_RESHAPE_LEFT:
                    reshapeUse = "faceshape_left";
                    break;
                case FACE_RESHAPE_RIGHT:
                    reshapeUse = "faceshape_right";
                    break;
                case CHIN_RESHAPE:
                    reshapeUse = "chinshape_overall";
                    break;
                case CHIN_RESHAPE_LEFT:
                    reshapeUse = "chinshape_left";
                    break;
                case CHIN_RESHAPE_RIGHT:
                    reshapeUse = "chinshape_right";
                    break;
                case CHIN_LENGTH:
                    reshapeUse = "chinlength";
                    break;
                case NOSE_SIZE:
                    reshapeUse = "nosesize";
                    break;
                case LIP_SIZE:
                    reshapeUse = "lipsize";
                    break;
                case FACE_WIDTH:
                    reshapeUse = "facewidth";
                    break;
                case EYE_WIDTH:
                    reshapeUse = "eyewidth";
                    break;
                case EYE_HEIGHT:
                    reshapeUse = "eyeheight";
                    break;
                case EYE_DISTANCE:
                    reshapeUse = "eyedistance";
                    break;
                case EYE_SLANT:
                    reshapeUse = "eyeangle";
                    break;
                case NOSE_LENGTH:
                    reshapeUse = "noselift";
                    break;
                case NOSE_BRIDGE:
                    reshapeUse = "nosebridge";
                    break;
                case NOSE_TIP:
                    reshapeUse = "nosetip";
                    break;
                case NOSE_WING:
                    reshapeUse = "nosewing";
                    break;
                case NOSE_WIDTH:
                    reshapeUse = "nosewidth";
                    break;
                case LIP_WIDTH:
                    reshapeUse = "lipwidth";
                    break;
                case LIP_HEIGHT:
                    reshapeUse = "lipheight_overall";
                    break;
                case LIP_HEIGHT_UPPER:
                    reshapeUse = "lipheight_upper";
                    break;
                case LIP_HEIGHT_LOWER:
                    reshapeUse = "lipheight_lower";
                    break;
                case LIP_PEAK:
                    reshapeUse = "lippeak";
                    break;
                case FACE_CHEEKBONE:
                    reshapeUse = "cheekbone";
                    break;
                case FACE_JAW:
                    reshapeUse = "jaw";
                    break;
                default:
                    // A non-reshape mode aborts the whole call with an exception. By then
                    // "user_select_feature" has already been written, but "reshape_use" has not.
                    throw new IllegalStateException("Unexpected value: " + beautyMode);
            }
            // The set merges repeats, so [EYE_SIZE_LEFT, EYE_SIZE_LEFT, NOSE_TIP] yields the two
            // names "eyesize_left" and "nosetip".
            reshapeUseSet.add(reshapeUse);
        }
        // The order of the joined names follows HashSet iteration, so it is not the order of the
        // input list.
        mParams.put("reshape_use", String.join("^", new ArrayList<>(reshapeUseSet)));
    }

    /**
     * Appends the delimiter only once the builder holds text, and skips null entries. ("," , "a",
     * null, "b") gives "a,b". An empty string is not skipped: ("," , "a", "", "b") gives "a,,b". A
     * leading empty string adds nothing, because the builder is still empty.
     */
    private static String joinNonNull(String delimiter, String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String str : strings) {
            if (str != null) {
                if (sb.length() > 0) {
                    sb.append(delimiter);
                }
                sb.append(str);
            }
        }
        return sb.toString();
    }

    /**
     * Lipstick parameters: param must be a LipstickData or the cast throws. Colors come from the
     * sku set when a sku set guid is present, otherwise from the resolved palette. If neither
     * yields colors, or the pattern does not resolve, the method returns before writing anything.
     */
    private static void applyLipColor(DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        DataEditSourceRegistry.LipstickData lipstickData = (DataEditSourceRegistry.LipstickData) param;
        String paletteId = lipstickData.getPaletteGuid();
        YMKPrimitiveData.Palette palette = TemplateCodec.getPalette(paletteId);
        List<String> paletteGuidList = null;
        List<YMKPrimitiveData.MakeupColor> colors;
        // The sku set branch takes priority even when the palette also resolves, and only this
        // branch fills paletteGuidList for the multi-palette reporting below.
        if (!TextUtils.isEmpty(param.getSkuSetGuid())) {
            paletteGuidList = lipstickData.getPaletteGuids();
            colors = ApplyEffectUtility.getSkuSetColors(BeautyMode.LIP_STICK, param.getSkuSetGuid());
        } else if (palette != null) {
            colors = TemplateCodec.getColors(palette);
        } else {
            return;
        }
        if (colors == null) {
            return;
        }
        String[] colorRGBs = new String[colors.size()];
        for (int i = 0; i < colors.size(); ++i) {
            colorRGBs[i] = colors.get(i).getColorCode();
        }
        // Each color code is cut to its last six characters and the codes are joined with commas,
        // so "#AABBCC" and "112233" become "AABBCC,112233".
        String color = joinGuidTails(",", colorRGBs);

        String pattern = param.getPatternGuid();
        YMKPrimitiveData.Pattern lipPattern = TemplateUtils.getPattern(pattern);
        // The pattern check runs after the colors are gathered but before any put, so an unknown
        // pattern leaves the event without lipstick keys.
        if (lipPattern == null) {
            return;
        }

        float intensity = param.getIntensity();

        String type = null;
        if (lipPattern.getLipstickProfile() != null) {
            // The texture stays null when the pattern has no lipstick profile, and putParam then
            // skips the "_texture" key.
            type = lipPattern.getLipstickProfile().getType().getEventTextureName();
        }

        // A palette that carries its own SKU wins. Its sku guid, palette GUID and the requested
        // palette id fill the scalar keys even when a sku set is also present.
        if (palette != null && palette.getSkuGUID() != null) {
            String skuGuid = palette.getSkuGUID();
            String paletteGuid = palette.getPaletteGUID();
            event.putSkuGuid(skuGuid);
            event.putItemGuid(paletteGuid);
            event.putPaletteGuid(paletteId);
        } else if (paletteGuidList != null) {
            List<String> skuIdList = lipstickData.getSkuGuids();
            List<String> itemIdList = lipstickData.getItemGuids();
            // With a single sku set palette the first entries of the sku and item lists go to
            // scalar keys. With several, all entries are joined with "^" into the list keys. A
            // missing list becomes "", which putParam skips.
            if (paletteGuidList.size() == 1) {
                event.putSkuGuid(skuIdList != null ? skuIdList.get(0) : "");
                event.putItemGuid(itemIdList != null ? itemIdList.get(0) : "");
                event.putPaletteGuid(paletteGuidList.get(0));
            } else {
                event.putSkuGuidList(null, skuIdList != null ? String.join("^", skuIdList) : "");
                event.putItemGuidList(null, itemIdList != null ? String.join("^", itemIdList) : "");
                event.putPaletteGuidList(String.join("^", lipstickData.getPaletteGuids()));
            }
        }
        event.putColorCode(color);
        event.putPatternGuid(pattern);
        event.putIntensity(String.valueOf(intensity));
        event.putTexture(type);
        // A style guid is looked up only for two-color lipsticks, and only a non-empty one is
        // written.
        if (colors.size() == 2) {
            YMKPrimitiveData.LipstickStyle style = TemplateUtils.getLipstickStyle(paletteId);
            if (style != null && !TextUtils.isEmpty(style.getGuid())) {
                event.putStyleOrNull(style.getGuid());
            }
        }
        // The color count is the number of resolved colors, for example "2" for a two-tone
        // lipstick.
        event.putColorCount(String.valueOf(colors.size()));
        String productId = param.getSkuSetGuid();
        if (!TextUtils.isEmpty(productId)) {
            event.putSkuSetGuid(productId);
        }
    }

    /**
     * Accessory parameters: the product id fills the sku guid list key, and the accessory's
     * skuGuid fills both the item and pattern guid list keys. A null feature argument means the
     * keys take the event's current feature prefix. A null parameter writes nothing.
     */
    public static void applyEffectBase(AccessoryParameter accessoryParameter, FeatureEvent event) {
        if (accessoryParameter != null) {
            event.putSkuGuidList(null, accessoryParameter.productId);
            event.putItemGuidList(null, accessoryParameter.skuGuid);
            event.putPatternGuidList(null, accessoryParameter.skuGuid);
        }
    }


    /**
     * Hand jewelry and nail parameters. Only ring, bracelet and watch effects get their own event
     * feature as the key prefix. Any other effect, and a null effect, leave the prefix to the
     * event's current feature. productId must not be null, because contains is called on it.
     */
    public static void applyEffectItem(HandParameter handParameter, FeatureEvent event) {
        if (handParameter != null) {
            YMKFeatures.EventFeature jewelryEvent = null;
            if(handParameter.effect != null){
                switch(handParameter.effect) {
                    case RING:
                    case BRACELET:
                    case WATCH:
                        jewelryEvent = handParameter.effect.eventFeature;
                        break;
                    default:
                        break;
                }
            }
            // A "^" in productId marks several products. That one test chooses list keys or scalar
            // keys for all three values, including the item and pattern keys filled from skuGuid.
            if (handParameter.productId.contains("^")) {
                event.putSkuGuidList(jewelryEvent, handParameter.productId);
            } else {
                event.putParam(jewelryEvent, "_sku_guid", handParameter.productId);
            }

            if (handParameter.productId.contains("^")) {
                event.putItemGuidList(jewelryEvent, handParameter.skuGuid);
            } else {
                event.putParam(jewelryEvent, "_item_guid", handParameter.skuGuid);
            }
            if (handParameter.productId.contains("^")) {
                event.putPatternGuidList(jewelryEvent, handParameter.skuGuid);
            } else {
                event.putParam(jewelryEvent, "_pattern_guid", handParameter.skuGuid);
            }
        }
    }

    /**
     * Wraps the single param in a one-element list so that every feature goes through the same
     * dispatch.
     */
    public static void applyFeature(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        applyFeatureList(feature, Collections.singletonList(param), event);
    }

    /**
     * Routes each supported feature to its own writer. Nothing is written when the list is empty,
     * the event is null or the first param is null. Only the face contour family reads past the
     * first param. A null feature makes the switch throw, and features not listed fall to default
     * and add no keys.
     */
    public static void applyFeatureList(YMKFeatures.EventFeature feature, List<DataEditSourceRegistry.MakeupParams> params, FeatureEvent event) {
        if (MoreCollections.isEmpty(params) || event == null) {
            return;
        }
        DataEditSourceRegistry.MakeupParams param = params.get(0);
        if (param == null) {
            return;
        }
        switch (feature) {
            case Eyeliner:
            case Eyeshadow:
                applyShadowFeature(feature, param, event);
                break;
            case HairDye:
                applyPaletteList(feature, param, event);
                break;
            case EyeColor:
            case Wig:
                applyPatternColor(feature, param, event);
                break;
            case Blush:
                applyShimmerFeature(feature, param, event);
                break;
            case Eyelashes:
            case Eyebrow:
            case Foundation:
            case Bronzer:
            case Concealer:
                applyPaletteFeature(feature, param, event);
                break;
            case FaceHighlight:
            case FaceContour:
            case HighlightContour:
            case FaceContourPattern:
                applyMultiPalette(feature, params, event);
                break;
            case FaceArt:
                applyStringList(param, event);
                break;
            case Eyewear:
            case Necklace:
                applySku(param, event);
                break;
            case DoubleEyelid:
                applyPatternIntensity(param, event);
                break;
            case Background:
                applyBackground(param, event);
                break;
            case Earrings:
                applyEarrings(feature, param, event);
                break;
            case Lipstick:
                applyLipColor(param, event);
                break;
            case LipLiner:
                applyLinerFeature(feature, param, event);
                break;
            default:
                break;
        }
    }

    /**
     * Reports a list of hand items. Each item's effect becomes a beauty mode, with anything other
     * than ring, watch or bracelet counted as a nail. Ring and bracelet items with a sku set id
     * write that id under their own feature prefix. The first non-empty look id becomes
     * "jewelry_look_guid". Items sharing an effect write the same keys, so a later item replaces
     * an earlier one.
     */
    public static void applyJewelryList(List<HandParameter> handParameters, FeatureEvent event) {
        List<BeautyMode> features = new ArrayList<>();
        List<Boolean> isSkuSetList = new ArrayList<>();
        String lookGuid = null;
        for (HandParameter item : handParameters) {
            if (TextUtils.isEmpty(lookGuid) && !TextUtils.isEmpty(item.lookId)) {
                lookGuid = item.lookId;
            }

            boolean isSkuSet;

            if (item.effect == PerfectEffect.RING) {
                features.add(BeautyMode.RING);
                isSkuSet = !TextUtils.isEmpty(item.skuSetId);
                if (isSkuSet) {
                    event.putFeatureSkuSet(YMKFeatures.EventFeature.Ring, item.skuSetId);
                }
            } else if (item.effect == PerfectEffect.WATCH) {
                features.add(BeautyMode.WATCH);
                isSkuSet = false;
            } else if (item.effect == PerfectEffect.BRACELET) {
                features.add(BeautyMode.BRACELET);
                isSkuSet = !TextUtils.isEmpty(item.skuSetId);
                if (isSkuSet) {
                    event.putFeatureSkuSet(YMKFeatures.EventFeature.Bracelet, item.skuSetId);
                }
            } else {
                features.add(BeautyMode.NAIL);
                isSkuSet = false;
            }
            // features and isSkuSetList grow together, one entry per item, so the length check in
            // putUserSelectFeatures always passes here.
            isSkuSetList.add(isSkuSet);
            applyEffectItem(item, event);
        }

        if (!TextUtils.isEmpty(lookGuid)) {
            event.mParams.put("jewelry_look_guid", lookGuid);
        }
        // Params are passed as null, so every jewelry name comes from the beauty mode alone, with
        // "_set" added where the item had a sku set.
        event.putUserSelectFeatures(features, null, isSkuSetList);
    }

    /**
     * The one writer for feature keys. It builds the key from the given feature's apply prefix, or
     * from the event's own feature when none is given, which must then be set. A null or empty
     * value is ignored, so it never clears an earlier value and never stores an empty one.
     */
    private void putParam(YMKFeatures.EventFeature feature, String postFix, String value) {
        ensureParams();
        if (value != null && !value.isEmpty()) {
            mParams.put((feature != null ? feature.getApplyPrefixName() : this.feature.getApplyPrefixName()) + postFix, value);
        }
    }

    // Joins the non-empty values, each cut to its last six characters.
    private static String joinGuidTails(String delimiter, String... strings) {
        if (strings == null) {
            return "";
        }
        ArrayList<String> al = new ArrayList<>();
        for (String str : strings) {
            if (!TextUtils.isEmpty(str)) {
                // Only strings longer than six characters are cut, so "12345" stays whole while
                // "#AABBCC" becomes "AABBCC". Empty and null entries are dropped before joining.
                if (str.length() > 6) {
                    str = str.substring(str.length() - 6);
                }
                al.add(str);
            }
        }
        return joinNonNull(delimiter, al.toArray(new String[al.size()]));
    }

    /**
     * Nail try-on: keeps only enabled finishes, takes the first non-empty wearing style, and joins
     * their sku and item guids with "^". The keys use the event's current feature prefix.
     * "user_select_feature" is replaced by the nail name alone.
     */
    public static void applyNailParams(CLHandARFilter.HandARParameters params, FeatureEvent item) {
        if (!TextUtils.isEmpty(params.lookGuid)) {
            String lookGuid = params.lookGuid;
            item.mParams.put("nail_look_guid", lookGuid);
        }

        List<String> skuGuidList = new ArrayList<>();
        List<String> skuItemGuidList = new ArrayList<>();
        String skuGuid = "";
        String skuItemGuid = "";
        String wearingStyleGuid = "";

        for (CLHandARFilter.NailPbrFinish nailPbrFinish : params.nail_pbr_finish) {
            if (nailPbrFinish.is_enabled) {
                skuGuidList.add(nailPbrFinish.skuGuid);
                skuItemGuidList.add(nailPbrFinish.skuItemGuid);
                if (TextUtils.isEmpty(wearingStyleGuid) && !TextUtils.isEmpty(nailPbrFinish.wearingStyleGuid)) {
                    wearingStyleGuid = nailPbrFinish.wearingStyleGuid;
                }
            }
        }

        for (String guid : skuGuidList) {
            // The "^" goes in only once the running string is non-empty, so guids ["", "b"] give
            // "b", while ["a", "b"] give "a^b".
            skuGuid += (TextUtils.isEmpty(skuGuid) ? "" : "^") + guid;
        }
        for (String guid : skuItemGuidList) {
            skuItemGuid += (TextUtils.isEmpty(skuItemGuid) ? "" : "^") + guid;
        }
        if (!TextUtils.isEmpty(wearingStyleGuid)) {
            item.putWearingStyleGuid(wearingStyleGuid);
        }
        // This overwrites any "user_select_feature" written earlier on the same event.
        item.putUserSelectFeatures(Collections.singletonList(BeautyMode.NAIL), null, Collections.singletonList(false));
        item.putSkuGuidList(null, skuGuid);
        item.putItemGuidList(null, skuItemGuid);
    }

    /**
     * Double eyelid: pattern guid and intensity are written only when the pattern resolves, and
     * nothing is written otherwise.
     */
    private static void applyPatternIntensity(DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        String pattern = param.getPatternGuid();
        YMKPrimitiveData.Pattern doubleEyelidPattern = TemplateUtils.getPattern(pattern);
        if (doubleEyelidPattern == null) {
            return;
        }
        float intensity = param.getIntensity();
        event.putPatternGuid(pattern);
        // String.valueOf on the float intensity gives a decimal form, for example 50 becomes
        // "50.0".
        event.putIntensity(String.valueOf(intensity));
    }

    /**
     * Single-palette features. For eyelashes, a known subtype of the sku replaces the feature, so
     * keys take that subtype's prefix. Concealer and bronzer set their own feature. Eyebrow,
     * foundation, and eyelashes without a known subtype keep the event's current feature. Any
     * feature change made here stays even when the palette then fails to resolve.
     */
    private static void applyPaletteFeature(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        if (feature == YMKFeatures.EventFeature.Eyelashes) {
            String skuName = "";
            if (param.getSku() != null) {
                skuName = param.getSku().getSubType();
            }
            ItemSubType subType = ItemSubType.of(BeautyMode.EYE_LASHES, skuName);
            if (subType != ItemSubType.NONE) {
                feature = subType.getEventFeature();
                event.setFeature(feature);
            }
        } else if(feature == YMKFeatures.EventFeature.Concealer
            || feature == YMKFeatures.EventFeature.Bronzer) {
            event.setFeature(feature);
        }

        String paletteId = param.getPaletteGuid();
        // This feature resolves its palette through TemplateUtils, unlike the other palette
        // writers, which use TemplateCodec.
        YMKPrimitiveData.Palette palette = TemplateUtils.getPalette(paletteId);
        if (palette == null) {
            return;
        }
        List<YMKPrimitiveData.MakeupColor> colors = TemplateCodec.getColors(palette);
        String[] colorRGBs = new String[colors.size()];
        for (int i = 0; i < colors.size(); ++i) {
            colorRGBs[i] = colors.get(i).getColorCode();
        }
        String color = joinGuidTails(",", colorRGBs);

        String pattern = param.getPatternGuid();
        float intensity = param.getIntensity();

        // Sku and item guids are written only for palettes that carry a SKU. The palette id,
        // colors, pattern, intensity and count are written either way.
        if (palette.getSkuGUID() != null) {
            String skuGuid = palette.getSkuGUID();
            String paletteGuid = palette.getPaletteGUID();
            event.putSkuGuid(skuGuid);
            event.putItemGuid(paletteGuid);
        }
        event.putPaletteGuid(paletteId);
        event.putColorCode(color);
        event.putPatternGuid(pattern);
        event.putIntensity(String.valueOf(intensity));
        event.putColorCount(String.valueOf(colors.size()));
        String productId = param.getSkuSetGuid();
        if (!TextUtils.isEmpty(productId)) {
            event.putSkuSetGuid(productId);
        }
    }

    /**
     * Writes "look_guid" without a feature prefix and without an empty check, straight into
     * mParams, so the map must already exist.
     */
    public final void putLookGuid(String lookGuid) {
        mParams.put("look_guid", lookGuid);
    }

    private void putColorCode(String value) {
        putParam(null, "_color_code", value);
    }

    private void putColorCount(String value) {
        putParam(null, "_color_count", value);
    }

    private void putPaletteGuid(String value) {
        putParam(null, "_palette_guid", value);
    }

    private void putPaletteGuidList(String value) {
        putParam(null, "_palette_guid_list", value);
    }

    private void putPaletteIndexList(String value) {
        putParam(null, "_palette_index_list", value);
    }

    private void putPaletteColorList(String value) {
        putParam(null, "_palette_color_list", value);
    }

    private void putPatternGuid(String value) {
        putParam(null, "_pattern_guid", value);
    }

    private void putPatternGuidList(YMKFeatures.EventFeature feature, String value) {
        putParam(feature, "_pattern_guid_list", value);
    }

    private void putSkuGuid(String value) {
        putParam(null, "_sku_guid", value);
    }

    /**
     * Takes an explicit feature so that ring and bracelet sku sets land under their own prefixes,
     * whatever the event's current feature is.
     */
    private void putFeatureSkuSet(YMKFeatures.EventFeature feature, String value) {
        putParam(feature, "_skuset_guid", value);
    }

    /**
     * Same suffix as putFeatureSkuSet, but always under the event's current feature prefix.
     */
    public final void putSkuSetGuid(String value) {
        putParam(null, "_skuset_guid", value);
    }

    private void putSkuGuidList(YMKFeatures.EventFeature feature, String value) {
        putParam(feature, "_sku_guid_list", value);
    }

    public final void putIntensity(String value) {
        putParam(null, "_intensity", value);
    }

    private void putIntensityList(String value) {
        putParam(null, "_intensity_list", value);
    }

    private void putShimmerIntensityList(String value) {
        putParam(null, "_shimmer_intensity_list", value);
    }

    private void putItemGuidList(YMKFeatures.EventFeature feature, String value) {
        putParam(feature, "_item_guid_list", value);
    }

    private void putItemGuid(String value) {
        putParam(null, "_item_guid", value);
    }

    private void putTexture(String value) {
        putParam(null, "_texture", value);
    }

    /**
     * A null or empty style is dropped by putParam, so the key appears only when a style guid
     * exists.
     */
    private void putStyleOrNull(String value) {
        putParam(null, "_style", value);
    }

    private void putWearingStyleGuid(String value) {
        putParam(null, "_wearing_style_guid", value);
    }

    /**
     * Lip liner: param must be a LipLinerData. One entry per setting goes into the pattern,
     * palette index, color, intensity and shimmer lists. An index outside the setting's colors
     * gives an empty entry. The palette must resolve or nothing is written.
     */
    private static void applyLinerFeature(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        DataEditSourceRegistry.LipLinerData lipLinerData = (DataEditSourceRegistry.LipLinerData) param;
        String paletteId = lipLinerData.getPaletteGuid();
        YMKPrimitiveData.Palette palette = TemplateCodec.getPalette(paletteId);
        if (palette == null) {
            return;
        }
        List<DataEditSourceRegistry.LipLinerData.LipLinerSetting> lipLinerSettings = lipLinerData.getSettings();
        String paletteIdList = "";
        String idGuidList = "";
        String patternGuidList = "";
        String paletteIndexList = "";
        String colorCodeList = "";
        String colorPalette;
        String skuGuidList = "";
        String intensityList = "";
        String shimmerIntensityList = "";
        for (int i = 0; i < lipLinerSettings.size(); ++i) {
            DataEditSourceRegistry.LipLinerData.LipLinerSetting lipLinerSetting = lipLinerSettings.get(i);

            List<YMKPrimitiveData.MakeupColor> colorList = lipLinerSetting.getColors();
            patternGuidList += (TextUtils.isEmpty(patternGuidList) ? "" : "^") + lipLinerSetting.getPatternGuid();
            int paletteIndex = lipLinerSetting.getPaletteIndex();
            paletteIndexList += (TextUtils.isEmpty(paletteIndexList) ? "" : "^") + paletteIndex;
            // An index outside the color list yields an empty code. With colors [c0, c1] and
            // indexes 0 and 5 the list becomes "c0^" and the index list "0^5".
            colorPalette = (paletteIndex >= 0 && paletteIndex < colorList.size() ? colorList.get(paletteIndex).getColorCode() : "");
            colorCodeList += (TextUtils.isEmpty(colorCodeList) ? "" : "^") + colorPalette;
            shimmerIntensityList += (TextUtils.isEmpty(shimmerIntensityList) ? "" : "^") + ((paletteIndex >= 0
                && paletteIndex < colorList.size()) ? String.valueOf(colorList.get(paletteIndex).getShimmerIntensity()) : "");
            intensityList += (TextUtils.isEmpty(intensityList) ? "" : "^") + ((paletteIndex >= 0
                && paletteIndex < colorList.size()) ? String.valueOf(colorList.get(paletteIndex).getIntensity()) : "");
            // Custom colors and custom-source palettes still report their colors and intensities,
            // but add nothing to the palette, sku and item lists, which may then stay empty and be
            // skipped.
            if (lipLinerData.isCustomColor() || palette.getSource() == YMKPrimitiveData.SourceType.CUSTOM) {
                continue;
            }
            if (palette.getSkuGUID() != null) {
                skuGuidList += (TextUtils.isEmpty(skuGuidList) ? "" : "^") + palette.getSkuGUID();
                idGuidList += (TextUtils.isEmpty(idGuidList) ? "" : "^") + palette.getPaletteGUID();
            }
            // The same palette id is appended once for each non-custom setting, so two settings
            // give "id^id".
            paletteIdList += (TextUtils.isEmpty(paletteIdList) ? "" : "^") + paletteId;

        }
        // The feature is set before the puts, so every key below takes the liner's prefix.
        event.setFeature(feature);
        event.putPaletteGuidList(paletteIdList);
        event.putPatternGuidList(null, patternGuidList);
        event.putPaletteIndexList(paletteIndexList);
        event.putPaletteColorList(colorCodeList);
        event.putItemGuidList(null, idGuidList);
        event.putSkuGuidList(null, skuGuidList);
        event.putIntensityList(intensityList);
        event.putShimmerIntensityList(shimmerIntensityList);
    }

    /**
     * Eye color and wig: colors come from param itself and must be non-null. The pattern must
     * resolve, and its sku guid and pattern id fill the sku and item keys. No feature is set here,
     * so keys use the event's current feature.
     */
    private static void applyPatternColor(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        String paletteId = param.getPaletteGuid();
        List<YMKPrimitiveData.MakeupColor> colors = param.getColors();
        if (colors == null) {
            return;
        }
        String[] colorRGBs = new String[colors.size()];
        for (int i = 0; i < colors.size(); ++i) {
            colorRGBs[i] = colors.get(i).getColorCode();
        }
        String color = joinGuidTails(",", colorRGBs);

        String pattern = param.getPatternGuid();
        YMKPrimitiveData.Pattern hairDyePattern = TemplateUtils.getPattern(pattern);
        if (hairDyePattern == null) {
            return;
        }
        // Wig intensity is reported inverted: a stored 30 becomes 70.0, while eye color reports
        // the stored value as is.
        float intensity = feature == YMKFeatures.EventFeature.Wig ? 100 - param.getIntensity() : param.getIntensity();
        if (hairDyePattern.getSkuGuid() != null) {
            String skuGuid = hairDyePattern.getSkuGuid();
            String patternId = hairDyePattern.getPatternID();
            event.putSkuGuid(skuGuid);
            event.putItemGuid(patternId);
        }

        event.putPatternGuid(pattern);
        event.putPaletteGuid(paletteId);
        event.putColorCode(color);
        event.putIntensity(String.valueOf(intensity));
        event.putColorCount(String.valueOf(colors.size()));
        String productId = param.getSkuSetGuid();
        if (!TextUtils.isEmpty(productId)) {
            event.putSkuSetGuid(productId);
        }
    }

    /**
     * Eyewear and necklace: the sku guid is written only when a sku is attached, and the param's
     * own guid fills both the item and pattern keys.
     */
    private  static void applySku(DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        Sku sku = param.getSku();
        if (sku != null) {
            event.putSkuGuid(sku.getSkuGuid());
        }
        event.putItemGuid(param.getGuid());
        event.putPatternGuid(param.getGuid());
    }

    /**
     * Face art: param must be a FaceArtData with a non-null guid list. The guids are joined with
     * commas and nulls are skipped.
     */
    private  static void applyStringList(DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        DataEditSourceRegistry.FaceArtData faceArtData = (DataEditSourceRegistry.FaceArtData) param;
        List<String> faceArtGuids = faceArtData.getPatternGuids();
        event.putPatternGuid(joinNonNull(",", faceArtGuids.toArray(new String[faceArtGuids.size()])));
    }

    /**
     * Hair dye: param must be a HairDyeData. Palette ids that do not resolve are dropped, and the
     * id list is kept in step with the resolved palettes. The loop then makes one entry per color
     * for the index, intensity and color lists, and adds palette, sku and item entries when
     * palettes exist.
     */
    private static void applyPaletteList(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        DataEditSourceRegistry.HairDyeData hairDyeData = (DataEditSourceRegistry.HairDyeData) param;
        List<String> paletteIdList = hairDyeData.getPaletteGuids();
        List<YMKPrimitiveData.Palette> paletteArrayList = new ArrayList<>();
        List<String> resolvedPaletteIdList = new ArrayList<>();
        for (String paletteId : paletteIdList) {
            YMKPrimitiveData.Palette palette = TemplateCodec.getPalette(paletteId);
            if (palette != null) {
                paletteArrayList.add(palette);
                resolvedPaletteIdList.add(paletteId);
            }
        }
        List<Integer> intensityList = hairDyeData.getIntensities();
        List<YMKPrimitiveData.MakeupColor> colorList = hairDyeData.getColors();
        boolean isReverseColorCode = hairDyeData.isColorReversed();

        int count = colorList.size();
        String productId = hairDyeData.getSkuSetGuid();

        String paletteId = "";
        String intensity = "";
        String pattern = "";
        String paletteIndex = "";
        String itemGuid = "";
        String skuGuid = "";
        List<String> colorCodeList = new ArrayList<>();

        for (int i = 0; i < count; ++i) {
            YMKPrimitiveData.MakeupColor color = colorList.get(i);

            // The pattern list is filled only for multi-color dyes. A single color leaves it
            // empty, and putParam then skips the key.
            if (count > 1) {
                pattern += (TextUtils.isEmpty(pattern) ? "" : "^") + hairDyeData.getPatternGuid();
            }
            int hairDyePaletteIndex = 0;
            if (!TextUtils.isEmpty(productId)) {
                hairDyePaletteIndex = 0;
            } else {
                // With a sku set every index is 0. Otherwise indexes run forward, or backward when
                // the colors are reversed, so three reversed colors give "2^1^0".
                hairDyePaletteIndex = isReverseColorCode ? count - 1 - i : i; //颜色反向
            }

            paletteIndex += (TextUtils.isEmpty(paletteIndex) ? "" : "^") + hairDyePaletteIndex;

            colorCodeList.add(color.getColorCode());
            // Missing intensities count as 0, so intensities [40] with two colors give "40^0".
            String intensityValue = String.valueOf(i < intensityList.size() ? intensityList.get(i) : 0);
            intensity += (TextUtils.isEmpty(intensity) ? "" : "^") + intensityValue;

            int colorIndex = -1;
            // Several resolved palettes are matched to colors one to one, which needs at least as
            // many palettes as colors. A single palette serves every color. With none, the
            // palette, sku and item lists stay empty.
            if (paletteArrayList.size() > 1) {
                colorIndex = i;
            } else if (paletteArrayList.size() == 1) {
                colorIndex = 0;
            }
            if (colorIndex != -1) {
                YMKPrimitiveData.Palette palette = paletteArrayList.get(colorIndex);
                if (palette.getSkuGUID() != null) {
                    skuGuid += (TextUtils.isEmpty(skuGuid) ? "" : "^") + palette.getSkuGUID();
                    itemGuid += (TextUtils.isEmpty(itemGuid) ? "" : "^") + palette.getPaletteGUID();
                }
                String val = resolvedPaletteIdList.get(colorIndex);
                paletteId += (TextUtils.isEmpty(paletteId) ? "" : "^") + val;

            }
        }

        String[] colorRGBs = new String[colorCodeList.size()];
        colorCodeList.toArray(colorRGBs);
        event.setFeature(feature);
        event.putPaletteGuidList(paletteId);
        event.putPatternGuidList(null, pattern);
        event.putPaletteIndexList(paletteIndex);
        // Colors are cut to six-character tails and joined with "^", not with the comma used by
        // the single-palette writers.
        event.putPaletteColorList(joinGuidTails("^", colorRGBs));
        event.putItemGuidList(null, itemGuid);
        event.putSkuGuidList(null, skuGuid);
        event.putIntensityList(intensity);
        event.putColorCount(String.valueOf(count));
        if (!TextUtils.isEmpty(productId)) {
            event.putSkuSetGuid(productId);
        }
    }

    /**
     * Face highlight and contour families read every param, each cast to FaceContourData. Entries
     * that are null, lack a palette or pattern guid, or whose palette does not resolve are
     * skipped. The counter i counts the entries kept, and that number is reported as the color
     * count.
     */
    private static void applyMultiPalette(YMKFeatures.EventFeature feature, List<DataEditSourceRegistry.MakeupParams> params, FeatureEvent event) {
        String productId = "";
        String paletteItemGuid = "";
        String id = "";
        String coverage = "";
        String guid = "";
        List<String> strings = new ArrayList<>();
        String paletteId = "";

        int i = 0;
        for (int index = 0; index < params.size(); ++index) {
            DataEditSourceRegistry.FaceContourData faceContourData = (DataEditSourceRegistry.FaceContourData) params.get(index);
            if (faceContourData == null || TextUtils.isEmpty(faceContourData.getPaletteGuid()) || TextUtils.isEmpty(faceContourData.getPatternGuid())) {
                continue;
            }
            YMKPrimitiveData.Palette palette = TemplateCodec.getPalette(faceContourData.getPaletteGuid());
            if (palette == null) {
                continue;
            }
            id += (TextUtils.isEmpty(id) ? faceContourData.getPaletteGuid() : "^" + faceContourData.getPaletteGuid());
            guid += (TextUtils.isEmpty(guid) ? faceContourData.getPatternGuid() : "^" + faceContourData.getPatternGuid());
            // Despite the variable's name, this collects palette indexes, which go into the
            // palette index list key.
            paletteId += (TextUtils.isEmpty(paletteId) ? faceContourData.getPaletteIndex() : "^" + faceContourData.getPaletteIndex());
            strings.add(faceContourData.getPaletteIndex() < faceContourData.getColors().size() && faceContourData.getPaletteIndex() >= 0 ?
                faceContourData.getColors().get(faceContourData.getPaletteIndex()).getColorCode() : "");
            // "Perfect" stands in for palettes without a SKU and is stripped before reporting
            String paletteItem = TextUtils.isEmpty(palette.getSkuGUID()) ? "Perfect" : palette.getPaletteGUID();
            // The "^" separator goes in only when the running string is non-empty and the new
            // value holds no "^" itself.
            paletteItemGuid += !TextUtils.isEmpty(paletteItemGuid)
                && !paletteItem.contains("^") ? "^" + paletteItem : paletteItem;
            String skuItem = TextUtils.isEmpty(palette.getSkuGUID()) ? "Perfect" : palette.getSkuGUID();
            productId += !TextUtils.isEmpty(productId)
                && !skuItem.contains("^") ? "^" + skuItem : skuItem;
            // Coverage is the chosen color's intensity, with an empty entry when the palette index
            // falls outside the colors.
            String coveragePercent = (faceContourData.getPaletteIndex() < faceContourData.getColors().size() && faceContourData.getPaletteIndex() >= 0 ? String.valueOf(faceContourData.getColors().get(faceContourData.getPaletteIndex()).getIntensity()) : "");
            coverage += (TextUtils.isEmpty(coverage) ? "" : "^") + coveragePercent;
            i++;
        }

        String[] colorRGBs = new String[strings.size()];
        strings.toArray(colorRGBs);
        event.setFeature(feature);
        event.putPaletteGuidList(id);
        event.putPatternGuidList(null, guid);
        event.putPaletteIndexList(paletteId);
        event.putPaletteColorList(joinGuidTails("^", colorRGBs));

        if (!TextUtils.isEmpty(paletteItemGuid)) {
            // Removing the marker can leave only separators. For example, "Perfect^G" becomes
            // "^G", which is reported, while "Perfect^Perfect" becomes "^", which is suppressed.
            paletteItemGuid = paletteItemGuid.replace("Perfect", "");
            if (!TextUtils.isEmpty(paletteItemGuid) && !Objects.equals(paletteItemGuid, "^")) {
                event.putItemGuidList(null, paletteItemGuid);
            }
        }
        if (!TextUtils.isEmpty(productId)) {
            productId = productId.replace("Perfect", "");
            if (!TextUtils.isEmpty(productId) && !Objects.equals(productId, "^")) {
                event.putSkuGuidList(null, productId);
            }
        }
        event.putIntensityList(coverage);
        event.putColorCount(String.valueOf(i));
    }

    /**
     * Earrings: param must be an EarringsData, and a null payload writes nothing and leaves the
     * feature unchanged. Left patterns come before right ones in every "^"-joined list, a null
     * guid is written as "null", and a null pattern element throws.
     */
    private static void applyEarrings(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        DataEditSourceRegistry.EarringsData earringsData = (DataEditSourceRegistry.EarringsData) param;
        EarringsPayload earringsPayload = earringsData.getPayload();
        if (earringsPayload == null) {
            return;
        }
        event.setFeature(feature);
        List<EarringsPayload.Pattern> patterns = Lists.concat(earringsPayload.patternsLeft, earringsPayload.patternsRight);
        Joiner joiner = Joiner.on('^').useForNull("null");
        event.putPatternGuidList(null, FluentIterable
            .from(patterns)
            .transform(pattern -> Objects.requireNonNull(pattern).patternGuid)
            .join(joiner));
        String skuItemGuidList;
        // With a wearing style only the first pattern's sku and item guids are reported, which
        // needs at least one pattern, or the Optional get throws.
        if (!TextUtils.isEmpty(earringsPayload.wearingStyleGuid)) {
            event.putWearingStyleGuid(earringsPayload.wearingStyleGuid);
            EarringsPayload.Pattern pattern = FluentIterable.from(patterns).first().get();
            event.putSkuGuidList(null, pattern.skuGuid);
            skuItemGuidList = pattern.skuItemGuid;
        } else {
            event.putSkuGuidList(null, FluentIterable
                .from(patterns)
                .transform(pattern -> Objects.requireNonNull(pattern).skuGuid)
                .join(joiner));
            skuItemGuidList = FluentIterable
                .from(patterns)
                .transform(pattern -> Objects.requireNonNull(pattern).skuItemGuid)
                .join(joiner);
        }
        event.putItemGuidList(null, skuItemGuidList);
    }

    /**
     * Blush: param must be a BlushData and its palette must resolve. The first non-empty pattern
     * guid is the only pattern reported. Per setting, the index, color, intensity and shimmer
     * lists get one entry each, following the liner rules for out-of-range indexes and custom
     * colors.
     */
    private static void applyShimmerFeature(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        DataEditSourceRegistry.BlushData blushData = (DataEditSourceRegistry.BlushData) param;
        String paletteId = blushData.getPaletteGuid();
        YMKPrimitiveData.Palette palette = TemplateCodec.getPalette(paletteId);
        if (palette == null) {
            return;
        }
        List<DataEditSourceRegistry.BlushData.BlushSetting> blushSettings = blushData.getSettings();
        String idGuidList = "";
        String material = "";
        String paletteIndexList = "";
        List<String> colorCodeList = new ArrayList<>();
        String skuId = "";
        String skuItemGuid = "";
        String intensityList = "";
        String shimmerIntensityList = "";
        for (int i = 0; i < blushSettings.size(); ++i) {
            DataEditSourceRegistry.BlushData.BlushSetting blushSetting = blushSettings.get(i);
            List<YMKPrimitiveData.MakeupColor> colorList = blushSetting.getColors();
            if (TextUtils.isEmpty(material)) {
                material = blushSetting.getPatternGuid();
            }
            int paletteIndex = blushSetting.getPaletteIndex();
            paletteIndexList += (TextUtils.isEmpty(paletteIndexList) ? "" : "^") + paletteIndex;
            colorCodeList.add(paletteIndex >= 0 && paletteIndex < colorList.size()
                    ? colorList.get(paletteIndex).getColorCode() : "");
            shimmerIntensityList += (TextUtils.isEmpty(shimmerIntensityList) ? "" : "^") +
                (paletteIndex >= 0 && paletteIndex < colorList.size() ? String.valueOf(colorList.get(paletteIndex).getShimmerIntensity()) : "");
            intensityList += (TextUtils.isEmpty(intensityList) ? "" : "^") +
                (paletteIndex >= 0 && paletteIndex < colorList.size() ? String.valueOf(colorList.get(paletteIndex).getIntensity()) : "");

            if (blushData.isCustomColor() || palette.getSource() == YMKPrimitiveData.SourceType.CUSTOM) {
                continue;
            }
            if (palette.getSkuGUID() != null) {
                skuId += (TextUtils.isEmpty(skuId) ? "" : "^") + palette.getSkuGUID();
                skuItemGuid += (TextUtils.isEmpty(skuItemGuid) ? "" : "^") + palette.getPaletteGUID();
            }
            idGuidList += (TextUtils.isEmpty(idGuidList) ? paletteId : "^" + paletteId);
        }
        String[] colorRGBs = new String[colorCodeList.size()];
        colorCodeList.toArray(colorRGBs);
        event.setFeature(feature);
        event.putPaletteGuidList(idGuidList);
        event.putPatternGuid(material);
        event.putPaletteIndexList(paletteIndexList);
        event.putPaletteColorList(joinGuidTails("^", colorRGBs));
        event.putItemGuidList(null, skuItemGuid);
        event.putSkuGuidList(null, skuId);
        event.putIntensityList(intensityList);
        event.putShimmerIntensityList(shimmerIntensityList);
        // The color count here is the number of settings, not the number of palette colors.
        event.putColorCount(String.valueOf(blushSettings.size()));
        String productId = blushData.getSkuSetGuid();
        if (!TextUtils.isEmpty(productId)) {
            event.putSkuSetGuid(productId);
        }
    }

    /**
     * Eyeliner and eyeshadow: param must be an EyeShadowData and its palette must resolve.
     * Pattern, palette, sku and item ids are gathered per setting. Custom colors and custom
     * palettes skip only the palette, sku and item entries.
     */
    private static void applyShadowFeature(YMKFeatures.EventFeature feature, DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        DataEditSourceRegistry.EyeShadowData eyeShadowData = (DataEditSourceRegistry.EyeShadowData) param;
        String paletteId = eyeShadowData.getPaletteGuid();
        YMKPrimitiveData.Palette palette = TemplateCodec.getPalette(paletteId);
        if (palette == null) {
            return;
        }
        List<DataEditSourceRegistry.EyeShadowData.EyeShadowSetting> shadowSettings = eyeShadowData.getSettings();
        String patternIdList = "";
        String idList = "";
        String productIdList = "";
        String productId = "";
        String paletteIndexList = "";
        List<String> colorCodeList = new ArrayList<>();
        String intensityList = "";
        String shimmerIntensityList = "";
        for (int i = 0; i < shadowSettings.size(); ++i) {
            DataEditSourceRegistry.EyeShadowData.EyeShadowSetting shadowSetting = shadowSettings.get(i);
            List<YMKPrimitiveData.MakeupColor> colors = shadowSetting.getColors();
            patternIdList += (TextUtils.isEmpty(patternIdList) ? shadowSetting.getPatternGuid() : "^" + shadowSetting.getPatternGuid());
            int paletteIndex = shadowSetting.getPaletteIndex();
            // Adding an int to the String builds the text, so indexes 0 and 2 give "0^2".
            paletteIndexList += (TextUtils.isEmpty(paletteIndexList) ? paletteIndex : "^" + paletteIndex);
            colorCodeList.add(paletteIndex >= 0 && paletteIndex < colors.size()
                ? colors.get(paletteIndex).getColorCode() : "");
            shimmerIntensityList += (TextUtils.isEmpty(shimmerIntensityList) ? (paletteIndex >= 0 && paletteIndex < colors.size() ? String.valueOf(colors.get(paletteIndex).getShimmerIntensity()) : "")
                : "^" + (paletteIndex >= 0 && paletteIndex < colors.size() ? String.valueOf(colors.get(paletteIndex).getShimmerIntensity()) : ""));
            intensityList += (TextUtils.isEmpty(intensityList) ? (paletteIndex >= 0 && paletteIndex < colors.size() ? String.valueOf(colors.get(paletteIndex).getIntensity()) : "")
                : "^" + (paletteIndex >= 0 && paletteIndex < colors.size() ? String.valueOf(colors.get(paletteIndex).getIntensity()) : ""));
            if (eyeShadowData.isCustomColor() || palette.getSource() == YMKPrimitiveData.SourceType.CUSTOM) {
                continue;
            }
            if (palette.getSkuGUID() != null) {
                productIdList += (TextUtils.isEmpty(productIdList) ? palette.getSkuGUID() : "^" + palette.getSkuGUID());
                productId += (TextUtils.isEmpty(productId) ? palette.getPaletteGUID() : "^" + palette.getPaletteGUID());
            }
            idList += (TextUtils.isEmpty(idList) ? paletteId : "^" + paletteId);
        }
        String[] colorRGBs = new String[colorCodeList.size()];
        colorCodeList.toArray(colorRGBs);
        event.setFeature(feature);
        // One setting is reported under the scalar keys, and several under the "_list" keys. The
        // index, color, intensity and shimmer lists are written in both cases.
        if (shadowSettings.size() == 1) {
            event.putPaletteGuid(idList);
            event.putPatternGuid(patternIdList);
            event.putItemGuid(productId);
            event.putSkuGuid(productIdList);
        } else {
            event.putPaletteGuidList(idList);
            event.putPatternGuidList(null, patternIdList);
            event.putItemGuidList(null, productId);
            event.putSkuGuidList(null, productIdList);
        }
        event.putPaletteIndexList(paletteIndexList);
        event.putPaletteColorList(joinGuidTails("^", colorRGBs));
        event.putIntensityList(intensityList);
        event.putShimmerIntensityList(shimmerIntensityList);
        event.putColorCount(String.valueOf(shadowSettings.size()));
        String skuId = param.getSkuSetGuid();
        if (!TextUtils.isEmpty(skuId)) {
            event.putSkuSetGuid(skuId);
        }
    }

    /**
     * Background sets the feature field directly and reports the param's guid as the sku guid.
     */
    private static void applyBackground(DataEditSourceRegistry.MakeupParams param, FeatureEvent event) {
        event.feature = YMKFeatures.EventFeature.Background;
        event.putSkuGuid(param.getGuid());
    }

    /**
     * Creates the map if needed and marks the event with "ver" = "7". In the shown code only the
     * two-argument constructor calls it.
     */
    void init() {
        ensureParams();
        mParams.put("ver", "7");
    }

    /**
     * Changes the prefix for later putParam calls only. Keys already written keep the prefix they
     * were written with.
     */
    public final void setFeature(YMKFeatures.EventFeature feature) {
        this.feature = feature;
    }

    /**
     * Creates the map lazily. putParam and init rely on it, while the methods that write to
     * mParams directly do not call it.
     */
    final void ensureParams() {
        if (mParams == null) {
            mParams = new HashMap<>();
        }
    }

    /**
     * Writes "user_select_feature" as the "^"-joined set of apply names. It does nothing when
     * features is empty or the two lists differ in length. Each param is used only when present at
     * the same index and not for NAIL. Empty names are dropped and duplicates merged, so
     * [FACE_WIDTH, FACE_JAW, SKIN_SMOOTHER] gives "reshape_face" and "reshape_jaw" in no set
     * order. Any earlier value of the key is replaced.
     */
    public final void putUserSelectFeatures(List<BeautyMode> features, List<DataEditSourceRegistry.MakeupParams> params, List<Boolean> isSkuSetList) {
        if (MoreCollections.isEmpty(features) || features.size() != isSkuSetList.size()) {
            return;
        }
        Set<String> userSelectFeatures = new HashSet<>();
        for (int i = 0; i < features.size(); i++) {
            String feature = getApplyName(features.get(i), params !=null && params.size() > i && features.get(i) != BeautyMode.NAIL ? params.get(i) : null, isSkuSetList.get(i));
            if (!TextUtils.isEmpty(feature)) {
                userSelectFeatures.add(feature);
            }
        }
        mParams.put("user_select_feature", String.join("^", userSelectFeatures));
    }

    /**
     * Builds "user_select_feature" from live camera settings and returns early when no effect is
     * enabled. When an effect list is given, each effect supplies its own sku set flag. Otherwise
     * every enabled beauty mode counts as a sku set when it is not a reshape and has a sku set id.
     */
    public final void putLiveSelections(LiveSettingCtrl liveSettingCtrl, List<YMKPrimitiveData.Effect> effects) {
        if (MoreCollections.isEmpty(liveSettingCtrl.getEnabledEffects())) {
            return;
        }
        // Only eyelash and face contour modes receive params from this registry, since only they
        // can report a subtype name through getApplyName's sku lookup.
        DataEditSourceRegistry eyeShadowParamsSource = LiveMakeupConverter.buildMakeupData(liveSettingCtrl);
        DataEditSourceRegistry.MakeupParams param;
        Set<String> userSelectFeatures = new HashSet<>();
        if (effects != null) {
            for (YMKPrimitiveData.Effect effect : effects) {
                switch (effect.getEffectType()) {
                    case EYE_LASHES:
                        param = eyeShadowParamsSource.getEyelashesParams();
                        break;
                    case FACE_CONTOUR:
                        param = eyeShadowParamsSource.getFaceContourParams();
                        break;
                    default:
                        param = null;
                        break;
                }
                String feature = getApplyName(effect.getEffectType(), param, effect.isSkuSet());
                // getApplyName never returns null in the shown cases, so isEmpty only filters the
                // empty names of smoother and whitener.
                if (!feature.isEmpty()) {
                    userSelectFeatures.add(feature);
                }
            }
        } else {
            for (BeautyMode beautyMode : liveSettingCtrl.getEnabledEffects()) {
                switch (beautyMode) {
                    case EYE_LASHES:
                        param = eyeShadowParamsSource.getEyelashesParams();
                        break;
                    case FACE_CONTOUR:
                        param = eyeShadowParamsSource.getFaceContourParams();
                        break;
                    default:
                        param = null;
                        break;
                }
                String feature = getApplyName(beautyMode, param, !beautyMode.isReshape() && !TextUtils.isEmpty(liveSettingCtrl.getSkuSetId(beautyMode)) );
                if (!TextUtils.isEmpty(feature)) {
                    userSelectFeatures.add(feature);
                }
            }
        }
        // Replaces any earlier "user_select_feature", and the order of names follows HashSet
        // iteration.
        mParams.put("user_select_feature", String.join("^", userSelectFeatures));
    }

    /**
     * Hands the collected map to setParams and returns this event, so a caller can finish building
     * and use the event in one expression.
     */
    public final FeatureEvent build() {
        setParams(mParams);
        return this;
    }

    /**
     * Supplies the key prefix for every put made without an explicit feature. It is set by the
     * two-argument constructor, by setFeature, and directly by applyBackground.
     */
    private YMKFeatures.EventFeature feature;
}
