// Stand-in for the native engine's JNI entry points (a native library, which can't load here).
package com.renvivel.perfectlib.jniproxy;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine's JNI entry points (a native library, which can't load here).
 * Each native object is a number that this class hands out. A call keeps its arguments under that
 * number and its own name ({@link #getKept}); a getter reads back the value that a one-value call
 * of the same setting (set, enable, config or update) stored, else the type's zero. Queries that
 * answer with a native object get a new, empty one.
 */
final class UIMakeupJNI {
    /**
     * Object numbers come from this counter, which starts at 1, so no object here is ever 0; the
     * engine's new_ and query calls hand back numbers of real native objects instead.
     */
    private static final AtomicLong nextPointer = new AtomicLong(1);
    private static final Map<Long, Map<String, Object>> objects = new ConcurrentHashMap<>();

    private UIMakeupJNI() {
    }

    private static long create() {
        final long pointer = nextPointer.getAndIncrement();
        objects.put(pointer, new ConcurrentHashMap<>());
        return pointer;
    }

    /**
     * A copy gets a new number plus a shallow copy of the source's kept entries, so both share the
     * same argument arrays; an unknown source number gives an empty object.
     */
    private static long copy(long other) {
        final long pointer = create();
        final Map<String, Object> values = objects.get(other);
        if (values != null) {
            objects.get(pointer).putAll(values);
        }
        return pointer;
    }

    /** The setting that a call names: its name without the verb, e.g. "eyebrowmode" for updateEyebrowMode. */
    private static String setting(String call) {
        String name = call;
        // Verbs are stripped again and again, but only before an upper-case letter. So
        // getEnableWig and setEnableWig both give "enablewig", while getEnableEyeContact gives
        // "enableeyecontact" and enableEyeContact gives "eyecontact", and that getter never sees
        // that call.
        for (boolean stripped = true; stripped; ) {
            stripped = false;
            for (String verb : new String[] {"get", "is", "set", "enable", "query", "config", "update"}) {
                if (name.startsWith(verb) && name.length() > verb.length() && Character.isUpperCase(name.charAt(verb.length()))) {
                    name = name.substring(verb.length());
                    stripped = true;
                }
            }
        }
        return name.toLowerCase(java.util.Locale.US);
    }

    /**
     * Nothing is applied to any image state. The call only records its arguments under its own
     * name. A single non-null argument also becomes the setting's value; null is skipped because
     * ConcurrentHashMap refuses null values. Multi-argument config calls therefore never feed any
     * getter.
     */
    private static void keep(long pointer, String call, Object... values) {
        final Map<String, Object> kept = objects.computeIfAbsent(pointer, p -> new ConcurrentHashMap<>());
        kept.put(call, values);
        if (values.length == 1 && values[0] != null) {
            kept.put("=" + setting(call), values[0]);
        }
    }

    /**
     * A getter gives only what a one-value call of the same setting stored, else the fallback. For
     * example, updateEyebrowMode(3) followed by getEyebrowMode gives 3. The pattern-ID getters and
     * isModelEyebrowRectAllZero have no such setter, so here they always give "" or false.
     */
    private static <T> T read(long pointer, String call, Class<T> type, T otherwise) {
        final Map<String, Object> kept = objects.get(pointer);
        final Object value = kept == null ? null : kept.get("=" + setting(call));
        return type.isInstance(value) ? type.cast(value) : otherwise;
    }

    /** The arguments (after the object) of the object's last call of that name, or null. */
    static Object[] getKept(long pointer, String call) {
        final Map<String, Object> kept = objects.get(pointer);
        final Object values = kept == null ? null : kept.get(call);
        return values == null ? null : Arrays.copyOf((Object[]) values, ((Object[]) values).length);
    }

    static void delete_UIVenusPipelineSettings(long a0) {
        objects.remove(a0);
    }

    static long new_UIVenusPipelineSettings__SWIG_0() {
        return create();
    }

    static long new_UIVenusPipelineSettings__SWIG_1(long a0, UIVenusPipelineSettings a1) {
        return copy(a0);
    }

    static void UIVenusPipelineSettings_configCacheMode(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configCacheMode", a2);
    }

    static int UIVenusPipelineSettings_queryCacheMode(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "queryCacheMode", Integer.class, 0);
    }

    static void UIVenusPipelineSettings_configFaceData(long a0, UIVenusPipelineSettings a1, long a2, UIFaceRect a3, long a4, UIFaceAlignmentData a5) {
        keep(a0, "configFaceData", a2, a3, a4, a5);
    }

    /**
     * Each query that answers with a native object, here and below, returns a new empty object on
     * every call. It reflects none of the kept configuration, such as configFaceData.
     */
    static long UIVenusPipelineSettings_queryFaceRect(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static long UIVenusPipelineSettings_queryFeaturePoints(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_configAutoSpotRemoval(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "configAutoSpotRemoval", a2);
    }

    static void UIVenusPipelineSettings_configAntiShine(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configAntiShine", a2);
    }

    static void UIVenusPipelineSettings_configSkinSmooth(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configSkinSmooth", a2);
    }

    static void UIVenusPipelineSettings_configFaceContour(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configFaceContour", a2);
    }

    static void UIVenusPipelineSettings_enableFaceContourPattern(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableFaceContourPattern", a2);
    }

    static void UIVenusPipelineSettings_configFaceContourPattern(long a0, UIVenusPipelineSettings a1, int a2, long a3, UIIntVector a4, long a5, UIIntVector a6, long a7, UIColorVector a8, long a9, UIIntVector a10, long a11, UIFaceModelCacheVector a12, long a13, UIIntPointVector a14, String a15) {
        keep(a0, "configFaceContourPattern", a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15);
    }

    static long UIVenusPipelineSettings_getFaceContourCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_configNoseEnhancement(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configNoseEnhancement", a2);
    }

    static void UIVenusPipelineSettings_enableEyebrow(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyebrow", a2);
    }

    static void UIVenusPipelineSettings_enableEyebrowTattoo(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyebrowTattoo", a2);
    }

    static void UIVenusPipelineSettings_configEyebrow(long a0, UIVenusPipelineSettings a1, int a2, long a3, UIColor a4, long a5, UIFaceModelCacheVector a6, long a7, UIModelBrowEngineRect a8, long a9, UIModelBrowEngineRect a10, long a11, UIModelBrowEngineRect a12, int a13, int a14, long a15, UIFaceBrow a16, long a17, UIFaceBrow a18, int a19, int a20, int a21, int a22, int a23, int a24, int a25, int a26, boolean a27, boolean a28) {
        keep(a0, "configEyebrow", a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28);
    }

    static void UIVenusPipelineSettings_configEyebrowBasePoints(long a0, UIVenusPipelineSettings a1, long a2, UIFaceBrow a3, long a4, UIFaceBrow a5) {
        keep(a0, "configEyebrowBasePoints", a2, a3, a4, a5);
    }

    static String UIVenusPipelineSettings_getEyebrowPatternID(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyebrowPatternID", String.class, "");
    }

    static long UIVenusPipelineSettings_getEyebrowCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static int UIVenusPipelineSettings_getEyebrowMode(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyebrowMode", Integer.class, 0);
    }

    static boolean UIVenusPipelineSettings_isModelEyebrowRectAllZero(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "isModelEyebrowRectAllZero", Boolean.class, false);
    }

    static void UIVenusPipelineSettings_updateEyebrowMode(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "updateEyebrowMode", a2);
    }

    static void UIVenusPipelineSettings_enableEyeshadow(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyeshadow", a2);
    }

    static void UIVenusPipelineSettings_enableEyeshadowTattoo(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyeshadowTattoo", a2);
    }

    static void UIVenusPipelineSettings_configEyeshadow(long a0, UIVenusPipelineSettings a1, long a2, UIIntVector a3, long a4, UIColorVector a5, long a6, UIIntVector a7, long a8, UIFaceModelCacheVector a9, long a10, UIModelEyeRect a11, String a12, long a13, UIIntVector a14, int a15) {
        keep(a0, "configEyeshadow", a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15);
    }

    static void UIVenusPipelineSettings_configEyeshadowTattooLeft(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyeshadowTattooLeft", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configEyeshadowTattooRight(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyeshadowTattooRight", a2, a3, a4, a5, a6, a7);
    }

    static String UIVenusPipelineSettings_getEyeshadowPatternID(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyeshadowPatternID", String.class, "");
    }

    static long UIVenusPipelineSettings_getEyeshadowCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_enableDoubleEyelid(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableDoubleEyelid", a2);
    }

    static void UIVenusPipelineSettings_configDoubleEyelid(long a0, UIVenusPipelineSettings a1, int a2, long a3, UIColor a4, long a5, UIFaceModelCacheVector a6, long a7, UIModelEyeRect a8, String a9) {
        keep(a0, "configDoubleEyelid", a2, a3, a4, a5, a6, a7, a8, a9);
    }

    static String UIVenusPipelineSettings_getDoubleEyelidPatternID(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getDoubleEyelidPatternID", String.class, "");
    }

    static long UIVenusPipelineSettings_getDoubleEyelidCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_enableEyeliner(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyeliner", a2);
    }

    static void UIVenusPipelineSettings_enableEyelinerTattoo(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyelinerTattoo", a2);
    }

    static void UIVenusPipelineSettings_configEyeliner(long a0, UIVenusPipelineSettings a1, int a2, long a3, UIColor a4, long a5, UIFaceModelCacheVector a6, long a7, UIModelEyeRect a8, String a9, int a10) {
        keep(a0, "configEyeliner", a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    static void UIVenusPipelineSettings_configEyelinerTattooLeft(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyelinerTattooLeft", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configEyelinerTattooRight(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyelinerTattooRight", a2, a3, a4, a5, a6, a7);
    }

    static String UIVenusPipelineSettings_getEyelinearPatternID(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyelinearPatternID", String.class, "");
    }

    static long UIVenusPipelineSettings_getEyelinearCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_enableEyelash(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyelash", a2);
    }

    static void UIVenusPipelineSettings_enableEyelashTattoo(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyelashTattoo", a2);
    }

    static void UIVenusPipelineSettings_configEyelash(long a0, UIVenusPipelineSettings a1, int a2, long a3, UIColor a4, long a5, UIFaceModelCacheVector a6, long a7, UIModelEyeRect a8, String a9, int a10) {
        keep(a0, "configEyelash", a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    static void UIVenusPipelineSettings_configEyelashTattooLeftUpper(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyelashTattooLeftUpper", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configEyelashTattooLeftLower(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyelashTattooLeftLower", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configEyelashTattooRightUpper(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyelashTattooRightUpper", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configEyelashTattooRightLower(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyelashTattooRightLower", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configEyelashTattooResetAll(long a0, UIVenusPipelineSettings a1) {
        keep(a0, "configEyelashTattooResetAll");
    }

    static void UIVenusPipelineSettings_configEyebrowTattooLeft(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyebrowTattooLeft", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configEyebrowTattooRight(long a0, UIVenusPipelineSettings a1, int a2, int a3, long a4, UIFaceModelCacheVector a5, long a6, UIModelEyeRect a7) {
        keep(a0, "configEyebrowTattooRight", a2, a3, a4, a5, a6, a7);
    }

    static String UIVenusPipelineSettings_getEyelashPatternID(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyelashPatternID", String.class, "");
    }

    static long UIVenusPipelineSettings_getEyelashCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_enableLipstick(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableLipstick", a2);
    }

    static void UIVenusPipelineSettings_configOneColorLipstick(long a0, UIVenusPipelineSettings a1, int a2, boolean a3, int a4, int a5, int a6, int a7, int a8, long a9, UIShimmer a10) {
        keep(a0, "configOneColorLipstick", a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    static void UIVenusPipelineSettings_configTwoColorsLipstick(long a0, UIVenusPipelineSettings a1, int a2, boolean a3, int a4, boolean a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, long a15, UIShimmer a16) {
        keep(a0, "configTwoColorsLipstick", a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16);
    }

    static void UIVenusPipelineSettings_enableEyeContact(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableEyeContact", a2);
    }

    static void UIVenusPipelineSettings_configEyeContact(long a0, UIVenusPipelineSettings a1, int a2, float a3, int a4, long a5, UIColorVector a6, long a7, UIFaceModelCacheVector a8, long a9, UIFaceModelCacheVector a10) {
        keep(a0, "configEyeContact", a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    static void UIVenusPipelineSettings_enableWig(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableWig", a2);
    }

    static void UIVenusPipelineSettings_configWig(long a0, UIVenusPipelineSettings a1, boolean a2, boolean a3, boolean a4, boolean a5, boolean a6, long a7, UITransform a8, long a9, UIWigColor a10, long a11, UIFaceModelCacheVector a12, int a13, int a14, long a15, UIWigModelAnchor a16, int a17, boolean a18) {
        keep(a0, "configWig", a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18);
    }

    static void UIVenusPipelineSettings_configWigTransform(long a0, UIVenusPipelineSettings a1, long a2, UITransform a3) {
        keep(a0, "configWigTransform", a2, a3);
    }

    static void UIVenusPipelineSettings_setForceApplyWigPosition(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "setForceApplyWigPosition", a2);
    }

    static long UIVenusPipelineSettings_getWigCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_setEnableWig(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "setEnableWig", a2);
    }

    static boolean UIVenusPipelineSettings_getEnableWig(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableWig", Boolean.class, false);
    }

    static boolean UIVenusPipelineSettings_getIsWigModelChange(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getIsWigModelChange", Boolean.class, false);
    }

    static void UIVenusPipelineSettings_setIsWigModelChange(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "setIsWigModelChange", a2);
    }

    static void UIVenusPipelineSettings_getWarpedWigTransform(long a0, UIVenusPipelineSettings a1, long a2, UITransform a3) {
        keep(a0, "getWarpedWigTransform", a2, a3);
    }

    static void UIVenusPipelineSettings_getWigModelAnchor(long a0, UIVenusPipelineSettings a1, long a2, UIWigModelAnchor a3) {
        keep(a0, "getWigModelAnchor", a2, a3);
    }

    static boolean UIVenusPipelineSettings_isForceApplyWigPosition(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "isForceApplyWigPosition", Boolean.class, false);
    }

    static boolean UIVenusPipelineSettings_getEnableEyeContact(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableEyeContact", Boolean.class, false);
    }

    static int UIVenusPipelineSettings_getEyeContactColorLayerCount(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyeContactColorLayerCount", Integer.class, 0);
    }

    static long UIVenusPipelineSettings_getEyeContactColor(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static int UIVenusPipelineSettings_getEyeContactIntensity(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyeContactIntensity", Integer.class, 0);
    }

    static float UIVenusPipelineSettings_getEyeContactIntensitySize(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyeContactIntensitySize", Float.class, 0f);
    }

    static int UIVenusPipelineSettings_getEyeContactIrisRadius(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEyeContactIrisRadius", Integer.class, 0);
    }

    static long UIVenusPipelineSettings_getEyeContactModelCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static long UIVenusPipelineSettings_getEyeContactMaskModelCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static boolean UIVenusPipelineSettings_getEnableEyeBrow(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableEyeBrow", Boolean.class, false);
    }

    static void UIVenusPipelineSettings_getOriginalEyeBrow(long a0, UIVenusPipelineSettings a1, long a2, UIFaceBrow a3, long a4, UIFaceBrow a5) {
        keep(a0, "getOriginalEyeBrow", a2, a3, a4, a5);
    }

    static void UIVenusPipelineSettings_configOriginalEyeBrow(long a0, UIVenusPipelineSettings a1, long a2, UIFaceBrow a3, long a4, UIFaceBrow a5) {
        keep(a0, "configOriginalEyeBrow", a2, a3, a4, a5);
    }

    static void UIVenusPipelineSettings_enableFaceArt(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableFaceArt", a2);
    }

    static void UIVenusPipelineSettings_configFaceArt(long a0, UIVenusPipelineSettings a1, long a2, UIFaceModelCacheVector a3, long a4, UIIntPointVector a5, long a6, UIFaceTattooColorVector a7, long a8, UIBoolVector a9) {
        keep(a0, "configFaceArt", a2, a3, a4, a5, a6, a7, a8, a9);
    }

    static boolean UIVenusPipelineSettings_getEnableFaceArt(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableFaceArt", Boolean.class, false);
    }

    static long UIVenusPipelineSettings_getFaceArtModelCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static long UIVenusPipelineSettings_getFaceArtROIStartList(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static long UIVenusPipelineSettings_getFaceArtColorList(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_enableFaceWidget(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableFaceWidget", a2);
    }

    static void UIVenusPipelineSettings_configFaceWidget(long a0, UIVenusPipelineSettings a1, long a2, UIFaceModelCacheVector a3, long a4, UIIntPointVector a5, long a6, UIFaceTattooColorVector a7, long a8, UIBoolVector a9) {
        keep(a0, "configFaceWidget", a2, a3, a4, a5, a6, a7, a8, a9);
    }

    static boolean UIVenusPipelineSettings_getEnableFaceWidget(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableFaceWidget", Boolean.class, false);
    }

    static long UIVenusPipelineSettings_getFaceWidgetModelCache(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static long UIVenusPipelineSettings_getFaceWidgetROIStartList(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static long UIVenusPipelineSettings_getFaceWidgetColorList(long a0, UIVenusPipelineSettings a1) {
        return create();
    }

    static void UIVenusPipelineSettings_enableHairDye(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableHairDye", a2);
    }

    static void UIVenusPipelineSettings_configHairDye(long a0, UIVenusPipelineSettings a1, long a2, UIIntVector a3, long a4, UIIntVector a5, long a6, UIColorVector a7, int a8, float a9, float a10) {
        keep(a0, "configHairDye", a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    static boolean UIVenusPipelineSettings_getEnableHairDye(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableHairDye", Boolean.class, false);
    }

    static void UIVenusPipelineSettings_configSparkleEye(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configSparkleEye", a2);
    }

    static boolean UIVenusPipelineSettings_getEnableSparkleEye(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableSparkleEye", Boolean.class, false);
    }

    static int UIVenusPipelineSettings_getSparkleEyeIntensity(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getSparkleEyeIntensity", Integer.class, 0);
    }

    static void UIVenusPipelineSettings_enableFoundation(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableFoundation", a2);
    }

    static void UIVenusPipelineSettings_configFoundation(long a0, UIVenusPipelineSettings a1, int a2, long a3, UIColor a4, int a5) {
        keep(a0, "configFoundation", a2, a3, a4, a5);
    }

    static void UIVenusPipelineSettings_enableBlush(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "enableBlush", a2);
    }

    static void UIVenusPipelineSettings_configBlush(long a0, UIVenusPipelineSettings a1, int a2, long a3, UIColor a4, String a5, String a6, boolean a7) {
        keep(a0, "configBlush", a2, a3, a4, a5, a6, a7);
    }

    static void UIVenusPipelineSettings_configMouthOpen(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "configMouthOpen", a2);
    }

    static boolean UIVenusPipelineSettings_getEnableMouthOpen(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableMouthOpen", Boolean.class, false);
    }

    static void UIVenusPipelineSettings_configTeethWhitening(long a0, UIVenusPipelineSettings a1, boolean a2, int a3) {
        keep(a0, "configTeethWhitening", a2, a3);
    }

    static void UIVenusPipelineSettings_configRedEyeRemoval(long a0, UIVenusPipelineSettings a1, boolean a2) {
        keep(a0, "configRedEyeRemoval", a2);
    }

    static void UIVenusPipelineSettings_configEyeBagRemoval(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configEyeBagRemoval", a2);
    }

    static void UIVenusPipelineSettings_configEyeEnlargement(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configEyeEnlargement", a2);
    }

    static void UIVenusPipelineSettings_configFaceReshape(long a0, UIVenusPipelineSettings a1, int a2) {
        keep(a0, "configFaceReshape", a2);
    }

    static boolean UIVenusPipelineSettings_getEnableEyeEnlarge(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableEyeEnlarge", Boolean.class, false);
    }

    static boolean UIVenusPipelineSettings_getEnableFaceReshape(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getEnableFaceReshape", Boolean.class, false);
    }

    static int UIVenusPipelineSettings_getWhitenTeethIntensity(long a0, UIVenusPipelineSettings a1) {
        return read(a0, "getWhitenTeethIntensity", Integer.class, 0);
    }

    static int UIVenusPipelineSettings_convertEyebrowModeToEngine(int a0) {
        return read(a0, "convertEyebrowModeToEngine", Integer.class, 0);
    }
}
