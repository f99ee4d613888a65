/*
 * Wraps a native makeup pipeline settings object that lives behind a stored address, and forwards
 * each call to a static UIMakeupJNI entry point. Each feature call passes that address plus the
 * Java object itself. Struct and vector arguments are reduced the same way through their own
 * getCPtr, and enums through swigValue. Getters that return wrapper objects build them with the
 * ownership flag set to true. Calls make sense only between construction and delete, after which
 * the stored address is zero. Many features come as an enable switch plus a config call, with
 * getters for caches, pattern IDs and flags.
 */
package com.renvivel.perfectlib.jniproxy;

public class UIVenusPipelineSettings {
  /**
   * Native address of the wrapped object; zero means no object, either after delete or as the
   * value getCPtr gives for null. Being transient keeps it out of Java serialization.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper is responsible for freeing the native object; delete frees it only
   * while this is set.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Adopts a raw address and ownership flag without any checks; both public constructors route
   * here with ownership set to true.
   */
  protected UIVenusPipelineSettings(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers in the package pull out the address without exposing the field; a null
   * wrapper maps to 0, so getCPtr(null) returns 0 and that zero is what the native call receives.
   */
  protected static long getCPtr(UIVenusPipelineSettings obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Releases an owned native object when the garbage collector finalizes the wrapper; finalization
   * timing is not guaranteed, so an explicit delete frees memory sooner.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, so a delete on one thread and one from finalize cannot interleave on the same
   * object. Trace: an owned object with a nonzero address is freed once and the address becomes 0,
   * so a second call sees 0 and does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native free, so this wrapper can never issue the free a
        // second time for the same address.
        swigCMemOwn = false;
        UIMakeupJNI.delete_UIVenusPipelineSettings(swigCPtr);
      }
      // Zeroed even when the wrapper does not own the object, which detaches a borrowed pointer
      // without freeing it.
      swigCPtr = 0;
    }
  }

  /**
   * Creates a fresh native settings object, and this wrapper owns it.
   */
  public UIVenusPipelineSettings() {
    this(UIMakeupJNI.new_UIVenusPipelineSettings__SWIG_0(), true);
  }

  /**
   * Passes the other wrapper's address along with the object itself, which keeps it reachable
   * during the native call. A null other sends address 0. The new wrapper owns its result
   * regardless of whether other owns its own object.
   */
  public UIVenusPipelineSettings(UIVenusPipelineSettings other) {
    this(UIMakeupJNI.new_UIVenusPipelineSettings__SWIG_1(UIVenusPipelineSettings.getCPtr(other), other), true);
  }

  /**
   * The enum travels as its int swigValue; a null cacheMode throws NullPointerException in Java
   * before any native call.
   */
  public void configCacheMode(VN_MakeupCacheMode cacheMode) {
    UIMakeupJNI.UIVenusPipelineSettings_configCacheMode(swigCPtr, this, cacheMode.swigValue());
  }

  /**
   * The native int is mapped back to the Java enum through swigToEnum.
   */
  public VN_MakeupCacheMode queryCacheMode() {
    return VN_MakeupCacheMode.swigToEnum(UIMakeupJNI.UIVenusPipelineSettings_queryCacheMode(swigCPtr, this));
  }

  /**
   * Each struct argument goes in twice, as its address and as the object, the same pattern every
   * struct or vector parameter below follows.
   */
  public void configFaceData(UIFaceRect rect, UIFaceAlignmentData ad) {
    UIMakeupJNI.UIVenusPipelineSettings_configFaceData(swigCPtr, this, UIFaceRect.getCPtr(rect), rect, UIFaceAlignmentData.getCPtr(ad), ad);
  }

  /**
   * Each call builds a new Java wrapper and marks it as owner of the address the native side
   * returns.
   */
  public UIFaceRect queryFaceRect() {
    return new UIFaceRect(UIMakeupJNI.UIVenusPipelineSettings_queryFaceRect(swigCPtr, this), true);
  }

  public UIFaceAlignmentData queryFeaturePoints() {
    return new UIFaceAlignmentData(UIMakeupJNI.UIVenusPipelineSettings_queryFeaturePoints(swigCPtr, this), true);
  }

  /**
   * Only the boolean crosses over; whatever the switch affects is decided natively.
   */
  public void configAutoSpotRemoval(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_configAutoSpotRemoval(swigCPtr, this, enable);
  }

  /**
   * The level is forwarded unchecked; no range is enforced on the Java side, here or in the other
   * int-level setters.
   */
  public void configAntiShine(int level) {
    UIMakeupJNI.UIVenusPipelineSettings_configAntiShine(swigCPtr, this, level);
  }

  public void configSkinSmooth(int level) {
    UIMakeupJNI.UIVenusPipelineSettings_configSkinSmooth(swigCPtr, this, level);
  }

  public void configFaceContour(int intensity) {
    UIMakeupJNI.UIVenusPipelineSettings_configFaceContour(swigCPtr, this, intensity);
  }

  public void enableFaceContourPattern(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableFaceContourPattern(swigCPtr, this, enable);
  }

  /**
   * Takes six vectors plus an id and a pattern string. Java does not check that the vectors have
   * matching lengths, and a null vector is sent as address 0. The String is handed to JNI as is.
   */
  public void configFaceContourPattern(int id, UIIntVector ids, UIIntVector intensities, UIColorVector colors, UIIntVector depths, UIFaceModelCacheVector caches, UIIntPointVector roiStarts, String patternId) {
    UIMakeupJNI.UIVenusPipelineSettings_configFaceContourPattern(swigCPtr, this, id, UIIntVector.getCPtr(ids), ids, UIIntVector.getCPtr(intensities), intensities, UIColorVector.getCPtr(colors), colors, UIIntVector.getCPtr(depths), depths, UIFaceModelCacheVector.getCPtr(caches), caches, UIIntPointVector.getCPtr(roiStarts), roiStarts, patternId);
  }

  /**
   * Returns a new owning wrapper around whatever cache vector address the native side hands back;
   * the other cache getters follow the same shape.
   */
  public UIFaceModelCacheVector getFaceContourCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getFaceContourCache(swigCPtr, this), true);
  }

  public void configNoseEnhancement(int level) {
    UIMakeupJNI.UIVenusPipelineSettings_configNoseEnhancement(swigCPtr, this, level);
  }

  public void enableEyebrow(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyebrow(swigCPtr, this, enable);
  }

  public void enableEyebrowTattoo(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyebrowTattoo(swigCPtr, this, enable);
  }

  /**
   * Forwards twenty values in declaration order, with the eyebrow mode converted through
   * swigValue, so a null mode throws before the native call. Struct arguments use the
   * address-plus-object pattern, so null structs arrive as 0.
   */
  public void configEyebrow(int id, UIColor color, UIFaceModelCacheVector cache, UIModelBrowEngineRect modelBounds, UIModelBrowEngineRect leftBoundsTattoo, UIModelBrowEngineRect rightBoundsTattoo, UIEyebrowMode mode, int index, UIFaceBrow originBrow, UIFaceBrow deformedBrow, int eyebrowShapeIntensity, int arcTopFirst, int arcTopSecond, int archTailPosition, int spread, int left, int right, int top, boolean preserveBrows, boolean removeEyebrows) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyebrow(swigCPtr, this, id, UIColor.getCPtr(color), color, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelBrowEngineRect.getCPtr(modelBounds), modelBounds, UIModelBrowEngineRect.getCPtr(leftBoundsTattoo), leftBoundsTattoo, UIModelBrowEngineRect.getCPtr(rightBoundsTattoo), rightBoundsTattoo, mode.swigValue(), index, UIFaceBrow.getCPtr(originBrow), originBrow, UIFaceBrow.getCPtr(deformedBrow), deformedBrow, eyebrowShapeIntensity, arcTopFirst, arcTopSecond, archTailPosition, spread, left, right, top, preserveBrows, removeEyebrows);
  }

  /**
   * The brow arguments come in deformed-then-origin order, the reverse of configEyebrow's
   * originBrow, deformedBrow order, so callers must match each method's own order.
   */
  public void configEyebrowBasePoints(UIFaceBrow deformedNative, UIFaceBrow originNative) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyebrowBasePoints(swigCPtr, this, UIFaceBrow.getCPtr(deformedNative), deformedNative, UIFaceBrow.getCPtr(originNative), originNative);
  }

  public String getEyebrowPatternID() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyebrowPatternID(swigCPtr, this);
  }

  public UIFaceModelCacheVector getEyebrowCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getEyebrowCache(swigCPtr, this), true);
  }

  /**
   * Reads the stored mode back as an int and converts it with UIEyebrowMode.swigToEnum.
   */
  public UIEyebrowMode getEyebrowMode() {
    return UIEyebrowMode.swigToEnum(UIMakeupJNI.UIVenusPipelineSettings_getEyebrowMode(swigCPtr, this));
  }

  /**
   * The boolean comes straight from native code; no Java-side inspection of the rectangle happens.
   */
  public boolean isModelEyebrowRectAllZero() {
    return UIMakeupJNI.UIVenusPipelineSettings_isModelEyebrowRectAllZero(swigCPtr, this);
  }

  /**
   * Changes only the mode, converted through swigValue, unlike configEyebrow, which sets it
   * together with every other eyebrow value.
   */
  public void updateEyebrowMode(UIEyebrowMode mode) {
    UIMakeupJNI.UIVenusPipelineSettings_updateEyebrowMode(swigCPtr, this, mode.swigValue());
  }

  public void enableEyeshadow(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyeshadow(swigCPtr, this, enable);
  }

  public void enableEyeshadowTattoo(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyeshadowTattoo(swigCPtr, this, enable);
  }

  /**
   * Three int vectors, a color vector, a cache vector and an eye rectangle are all passed by
   * address, plus a pattern string and the staticRange int.
   */
  public void configEyeshadow(UIIntVector id, UIColorVector color, UIIntVector depth, UIFaceModelCacheVector cache, UIModelEyeRect rects, String patternId, UIIntVector capacity, int staticRange) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyeshadow(swigCPtr, this, UIIntVector.getCPtr(id), id, UIColorVector.getCPtr(color), color, UIIntVector.getCPtr(depth), depth, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(rects), rects, patternId, UIIntVector.getCPtr(capacity), capacity, staticRange);
  }

  /**
   * The left and right tattoo calls share one signature and differ only in the native entry point
   * they reach.
   */
  public void configEyeshadowTattooLeft(int id, int preserveEyeshadow, UIFaceModelCacheVector cache, UIModelEyeRect rects) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyeshadowTattooLeft(swigCPtr, this, id, preserveEyeshadow, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(rects), rects);
  }

  public void configEyeshadowTattooRight(int id, int preserveEyeshadow, UIFaceModelCacheVector cache, UIModelEyeRect rects) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyeshadowTattooRight(swigCPtr, this, id, preserveEyeshadow, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(rects), rects);
  }

  public String getEyeshadowPatternID() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyeshadowPatternID(swigCPtr, this);
  }

  public UIFaceModelCacheVector getEyeshadowCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getEyeshadowCache(swigCPtr, this), true);
  }

  public void enableDoubleEyelid(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableDoubleEyelid(swigCPtr, this, enable);
  }

  /**
   * Pattern string and color are passed alongside the cache and eye rectangle; a null color
   * becomes address 0.
   */
  public void configDoubleEyelid(int id, UIColor color, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect, String patternId) {
    UIMakeupJNI.UIVenusPipelineSettings_configDoubleEyelid(swigCPtr, this, id, UIColor.getCPtr(color), color, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect, patternId);
  }

  public String getDoubleEyelidPatternID() {
    return UIMakeupJNI.UIVenusPipelineSettings_getDoubleEyelidPatternID(swigCPtr, this);
  }

  public UIFaceModelCacheVector getDoubleEyelidCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getDoubleEyelidCache(swigCPtr, this), true);
  }

  public void enableEyeliner(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyeliner(swigCPtr, this, enable);
  }

  public void enableEyelinerTattoo(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyelinerTattoo(swigCPtr, this, enable);
  }

  /**
   * Like configDoubleEyelid, plus a shapeIntensity int forwarded unchecked.
   */
  public void configEyeliner(int id, UIColor color, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect, String patternId, int shapeIntensity) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyeliner(swigCPtr, this, id, UIColor.getCPtr(color), color, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect, patternId, shapeIntensity);
  }

  /**
   * The side-specific distance int is forwarded unchecked; the right-hand variant mirrors this
   * call.
   */
  public void configEyelinerTattooLeft(int id, int leftDist, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelinerTattooLeft(swigCPtr, this, id, leftDist, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  public void configEyelinerTattooRight(int id, int rightDist, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelinerTattooRight(swigCPtr, this, id, rightDist, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  /**
   * The native string result is returned as a Java String through JNI.
   */
  public String getEyelinearPatternID() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyelinearPatternID(swigCPtr, this);
  }

  public UIFaceModelCacheVector getEyelinearCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getEyelinearCache(swigCPtr, this), true);
  }

  public void enableEyelash(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyelash(swigCPtr, this, enable);
  }

  public void enableEyelashTattoo(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyelashTattoo(swigCPtr, this, enable);
  }

  /**
   * Like configEyeliner, but the trailing int is gap rather than shapeIntensity.
   */
  public void configEyelash(int id, UIColor color, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect, String patternId, int gap) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelash(swigCPtr, this, id, UIColor.getCPtr(color), color, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect, patternId, gap);
  }

  /**
   * The four eyelash tattoo calls split by side and upper or lower lid. Upper ones take frontRoot
   * and lower ones take preserveEyelash, each forwarded unchecked.
   */
  public void configEyelashTattooLeftUpper(int id, int frontRoot, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelashTattooLeftUpper(swigCPtr, this, id, frontRoot, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  public void configEyelashTattooLeftLower(int id, int preserveEyelash, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelashTattooLeftLower(swigCPtr, this, id, preserveEyelash, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  public void configEyelashTattooRightUpper(int id, int frontRoot, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelashTattooRightUpper(swigCPtr, this, id, frontRoot, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  public void configEyelashTattooRightLower(int id, int preserveEyelash, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelashTattooRightLower(swigCPtr, this, id, preserveEyelash, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  /**
   * Sends only this object, with no per-side arguments.
   */
  public void configEyelashTattooResetAll() {
    UIMakeupJNI.UIVenusPipelineSettings_configEyelashTattooResetAll(swigCPtr, this);
  }

  /**
   * Eyebrow tattoo sides take a UIModelEyeRect, while configEyebrow takes UIModelBrowEngineRect
   * bounds.
   */
  public void configEyebrowTattooLeft(int id, int preserveEyebrow, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyebrowTattooLeft(swigCPtr, this, id, preserveEyebrow, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  public void configEyebrowTattooRight(int id, int preserveEyebrow, UIFaceModelCacheVector cache, UIModelEyeRect modelEyeRect) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyebrowTattooRight(swigCPtr, this, id, preserveEyebrow, UIFaceModelCacheVector.getCPtr(cache), cache, UIModelEyeRect.getCPtr(modelEyeRect), modelEyeRect);
  }

  public String getEyelashPatternID() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyelashPatternID(swigCPtr, this);
  }

  public UIFaceModelCacheVector getEyelashCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getEyelashCache(swigCPtr, this), true);
  }

  public void enableLipstick(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableLipstick(swigCPtr, this, enable);
  }

  /**
   * Color is split into separate r, g and b ints with no range check in Java; the shimmer struct
   * is passed by address, and a null shimmer gives 0.
   */
  public void configOneColorLipstick(int id, boolean semiTransparent, int coverage, int r, int g, int b, int lipsIntensity, UIShimmer shimmer) {
    UIMakeupJNI.UIVenusPipelineSettings_configOneColorLipstick(swigCPtr, this, id, semiTransparent, coverage, r, g, b, lipsIntensity, UIShimmer.getCPtr(shimmer), shimmer);
  }

  /**
   * Inner and outer colors each get their own coverage, transparency or semi-transparency value
   * and r, g, b ints, forwarded in declaration order.
   */
  public void configTwoColorsLipstick(int id, boolean useGlitter, int innerColorAndCoverage, boolean innerSemiTransparent, int innerR, int innerG, int innerB, int outerColorAndCoverage, int outerTransparency, int outerR, int outerG, int outerB, int lipsIntensity, UIShimmer shimmer) {
    UIMakeupJNI.UIVenusPipelineSettings_configTwoColorsLipstick(swigCPtr, this, id, useGlitter, innerColorAndCoverage, innerSemiTransparent, innerR, innerG, innerB, outerColorAndCoverage, outerTransparency, outerR, outerG, outerB, lipsIntensity, UIShimmer.getCPtr(shimmer), shimmer);
  }

  public void enableEyeContact(boolean useEyecontact) {
    UIMakeupJNI.UIVenusPipelineSettings_enableEyeContact(swigCPtr, this, useEyecontact);
  }

  /**
   * The size ratio is the only float here. The color vector and two separate cache vectors, model
   * and mask, are passed by address.
   */
  public void configEyeContact(int eyeContactType, float eyeContactSizeRatio, int eyeContactIntensity, UIColorVector color, UIFaceModelCacheVector modelCaches, UIFaceModelCacheVector maskModelCaches) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyeContact(swigCPtr, this, eyeContactType, eyeContactSizeRatio, eyeContactIntensity, UIColorVector.getCPtr(color), color, UIFaceModelCacheVector.getCPtr(modelCaches), modelCaches, UIFaceModelCacheVector.getCPtr(maskModelCaches), maskModelCaches);
  }

  public void enableWig(boolean useWig) {
    UIMakeupJNI.UIVenusPipelineSettings_enableWig(swigCPtr, this, useWig);
  }

  /**
   * Thirteen values are forwarded in order; coloringMode goes through swigValue, so a null mode
   * throws before the native call. Transform, color, cache and anchor structs go by address.
   */
  public void configWig(boolean constantCameraPosition, boolean useTransform, boolean isWigModelChanged, boolean isImageChanged, boolean useModelAnchor, UITransform wigTransform, UIWigColor colorSetting, UIFaceModelCacheVector caches, int rollAngle, int modelID, UIWigModelAnchor wigModelAnchorInput, UIWigColoringMode coloringMode, boolean reFaceInference) {
    UIMakeupJNI.UIVenusPipelineSettings_configWig(swigCPtr, this, constantCameraPosition, useTransform, isWigModelChanged, isImageChanged, useModelAnchor, UITransform.getCPtr(wigTransform), wigTransform, UIWigColor.getCPtr(colorSetting), colorSetting, UIFaceModelCacheVector.getCPtr(caches), caches, rollAngle, modelID, UIWigModelAnchor.getCPtr(wigModelAnchorInput), wigModelAnchorInput, coloringMode.swigValue(), reFaceInference);
  }

  /**
   * Sends only a transform, without the rest of the configWig values.
   */
  public void configWigTransform(UITransform transform) {
    UIMakeupJNI.UIVenusPipelineSettings_configWigTransform(swigCPtr, this, UITransform.getCPtr(transform), transform);
  }

  public void setForceApplyWigPosition(boolean forceApplyWigPosition) {
    UIMakeupJNI.UIVenusPipelineSettings_setForceApplyWigPosition(swigCPtr, this, forceApplyWigPosition);
  }

  public UIFaceModelCacheVector getWigCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getWigCache(swigCPtr, this), true);
  }

  /**
   * Reaches a different native entry point from enableWig, although both take a single boolean.
   */
  public void setEnableWig(boolean enableWig) {
    UIMakeupJNI.UIVenusPipelineSettings_setEnableWig(swigCPtr, this, enableWig);
  }

  public boolean getEnableWig() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableWig(swigCPtr, this);
  }

  public boolean getIsWigModelChange() {
    return UIMakeupJNI.UIVenusPipelineSettings_getIsWigModelChange(swigCPtr, this);
  }

  /**
   * Setter paired with getIsWigModelChange above; both just cross the boundary with one boolean.
   */
  public void setIsWigModelChange(boolean isChange) {
    UIMakeupJNI.UIVenusPipelineSettings_setIsWigModelChange(swigCPtr, this, isChange);
  }

  /**
   * Returns nothing, so any result can reach the caller only through the native memory of the
   * supplied transform; a null transform passes address 0.
   */
  public void getWarpedWigTransform(UITransform transform) {
    UIMakeupJNI.UIVenusPipelineSettings_getWarpedWigTransform(swigCPtr, this, UITransform.getCPtr(transform), transform);
  }

  /**
   * Same shape as getWarpedWigTransform, using the caller-supplied anchor object as the only
   * return channel.
   */
  public void getWigModelAnchor(UIWigModelAnchor anchor) {
    UIMakeupJNI.UIVenusPipelineSettings_getWigModelAnchor(swigCPtr, this, UIWigModelAnchor.getCPtr(anchor), anchor);
  }

  public boolean isForceApplyWigPosition() {
    return UIMakeupJNI.UIVenusPipelineSettings_isForceApplyWigPosition(swigCPtr, this);
  }

  public boolean getEnableEyeContact() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableEyeContact(swigCPtr, this);
  }

  public int getEyeContactColorLayerCount() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyeContactColorLayerCount(swigCPtr, this);
  }

  /**
   * A new wrapper is marked as owner of the returned color vector address on each call.
   */
  public UIColorVector getEyeContactColor() {
    return new UIColorVector(UIMakeupJNI.UIVenusPipelineSettings_getEyeContactColor(swigCPtr, this), true);
  }

  public int getEyeContactIntensity() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyeContactIntensity(swigCPtr, this);
  }

  /**
   * The float comes from native code unchanged.
   */
  public float getEyeContactIntensitySize() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyeContactIntensitySize(swigCPtr, this);
  }

  public int getEyeContactIrisRadius() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEyeContactIrisRadius(swigCPtr, this);
  }

  public UIFaceModelCacheVector getEyeContactModelCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getEyeContactModelCache(swigCPtr, this), true);
  }

  public UIFaceModelCacheVector getEyeContactMaskModelCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getEyeContactMaskModelCache(swigCPtr, this), true);
  }

  public boolean getEnableEyeBrow() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableEyeBrow(swigCPtr, this);
  }

  /**
   * Void with two brow objects, so results can come back only through their native memory;
   * configOriginalEyeBrow takes the same left and right pair in the same order.
   */
  public void getOriginalEyeBrow(UIFaceBrow leftOriginal, UIFaceBrow rightOriginal) {
    UIMakeupJNI.UIVenusPipelineSettings_getOriginalEyeBrow(swigCPtr, this, UIFaceBrow.getCPtr(leftOriginal), leftOriginal, UIFaceBrow.getCPtr(rightOriginal), rightOriginal);
  }

  public void configOriginalEyeBrow(UIFaceBrow leftOriginal, UIFaceBrow rightOriginal) {
    UIMakeupJNI.UIVenusPipelineSettings_configOriginalEyeBrow(swigCPtr, this, UIFaceBrow.getCPtr(leftOriginal), leftOriginal, UIFaceBrow.getCPtr(rightOriginal), rightOriginal);
  }

  public void enableFaceArt(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableFaceArt(swigCPtr, this, enable);
  }

  /**
   * Four parallel vectors: caches, ROI start points, tattoo colors and flags. Java does not check
   * that their lengths agree.
   */
  public void configFaceArt(UIFaceModelCacheVector cacheVec, UIIntPointVector roiVec, UIFaceTattooColorVector colorVec, UIBoolVector mapFrontVec) {
    UIMakeupJNI.UIVenusPipelineSettings_configFaceArt(swigCPtr, this, UIFaceModelCacheVector.getCPtr(cacheVec), cacheVec, UIIntPointVector.getCPtr(roiVec), roiVec, UIFaceTattooColorVector.getCPtr(colorVec), colorVec, UIBoolVector.getCPtr(mapFrontVec), mapFrontVec);
  }

  public boolean getEnableFaceArt() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableFaceArt(swigCPtr, this);
  }

  public UIFaceModelCacheVector getFaceArtModelCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getFaceArtModelCache(swigCPtr, this), true);
  }

  /**
   * Each ROI start list and color list getter returns a fresh owning wrapper.
   */
  public UIIntPointVector getFaceArtROIStartList() {
    return new UIIntPointVector(UIMakeupJNI.UIVenusPipelineSettings_getFaceArtROIStartList(swigCPtr, this), true);
  }

  public UIFaceTattooColorVector getFaceArtColorList() {
    return new UIFaceTattooColorVector(UIMakeupJNI.UIVenusPipelineSettings_getFaceArtColorList(swigCPtr, this), true);
  }

  public void enableFaceWidget(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableFaceWidget(swigCPtr, this, enable);
  }

  /**
   * Same four-vector signature as configFaceArt, sent to the face widget entry point instead.
   */
  public void configFaceWidget(UIFaceModelCacheVector cacheVec, UIIntPointVector roiVec, UIFaceTattooColorVector colorVec, UIBoolVector mapFrontVec) {
    UIMakeupJNI.UIVenusPipelineSettings_configFaceWidget(swigCPtr, this, UIFaceModelCacheVector.getCPtr(cacheVec), cacheVec, UIIntPointVector.getCPtr(roiVec), roiVec, UIFaceTattooColorVector.getCPtr(colorVec), colorVec, UIBoolVector.getCPtr(mapFrontVec), mapFrontVec);
  }

  public boolean getEnableFaceWidget() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableFaceWidget(swigCPtr, this);
  }

  public UIFaceModelCacheVector getFaceWidgetModelCache() {
    return new UIFaceModelCacheVector(UIMakeupJNI.UIVenusPipelineSettings_getFaceWidgetModelCache(swigCPtr, this), true);
  }

  public UIIntPointVector getFaceWidgetROIStartList() {
    return new UIIntPointVector(UIMakeupJNI.UIVenusPipelineSettings_getFaceWidgetROIStartList(swigCPtr, this), true);
  }

  public UIFaceTattooColorVector getFaceWidgetColorList() {
    return new UIFaceTattooColorVector(UIMakeupJNI.UIVenusPipelineSettings_getFaceWidgetColorList(swigCPtr, this), true);
  }

  public void enableHairDye(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableHairDye(swigCPtr, this, enable);
  }

  /**
   * The mode goes through swigValue, so null throws in Java; the opacity and blur radius floats
   * are forwarded without checks.
   */
  public void configHairDye(UIIntVector prlvlVec, UIIntVector rsdwVec, UIColorVector colorVec, UIHairDyeMode mode, float opacity, float blurRadius) {
    UIMakeupJNI.UIVenusPipelineSettings_configHairDye(swigCPtr, this, UIIntVector.getCPtr(prlvlVec), prlvlVec, UIIntVector.getCPtr(rsdwVec), rsdwVec, UIColorVector.getCPtr(colorVec), colorVec, mode.swigValue(), opacity, blurRadius);
  }

  public boolean getEnableHairDye() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableHairDye(swigCPtr, this);
  }

  /**
   * Sets only an intensity; the enable flag is read back through getEnableSparkleEye.
   */
  public void configSparkleEye(int intensity) {
    UIMakeupJNI.UIVenusPipelineSettings_configSparkleEye(swigCPtr, this, intensity);
  }

  public boolean getEnableSparkleEye() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableSparkleEye(swigCPtr, this);
  }

  public int getSparkleEyeIntensity() {
    return UIMakeupJNI.UIVenusPipelineSettings_getSparkleEyeIntensity(swigCPtr, this);
  }

  public void enableFoundation(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableFoundation(swigCPtr, this, enable);
  }

  /**
   * The intensity mode enum is converted through swigValue, so a null mode throws before the
   * native call; the color is passed by address.
   */
  public void configFoundation(int intensity, UIColor color, UIFoundationIntensityMode mode) {
    UIMakeupJNI.UIVenusPipelineSettings_configFoundation(swigCPtr, this, intensity, UIColor.getCPtr(color), color, mode.swigValue());
  }

  public void enableBlush(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_enableBlush(swigCPtr, this, enable);
  }

  /**
   * Both ID strings and the isHexColor flag are forwarded as is, alongside the color struct and
   * intensity.
   */
  public void configBlush(int intensity, UIColor color, String hErgID, String hMakeupID, boolean isHexColor) {
    UIMakeupJNI.UIVenusPipelineSettings_configBlush(swigCPtr, this, intensity, UIColor.getCPtr(color), color, hErgID, hMakeupID, isHexColor);
  }

  public void configMouthOpen(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_configMouthOpen(swigCPtr, this, enable);
  }

  public boolean getEnableMouthOpen() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableMouthOpen(swigCPtr, this);
  }

  /**
   * Switch and level go in one call; the level is read back through getWhitenTeethIntensity.
   */
  public void configTeethWhitening(boolean enable, int whiteningLevel) {
    UIMakeupJNI.UIVenusPipelineSettings_configTeethWhitening(swigCPtr, this, enable, whiteningLevel);
  }

  public void configRedEyeRemoval(boolean enable) {
    UIMakeupJNI.UIVenusPipelineSettings_configRedEyeRemoval(swigCPtr, this, enable);
  }

  public void configEyeBagRemoval(int level) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyeBagRemoval(swigCPtr, this, level);
  }

  public void configEyeEnlargement(int level) {
    UIMakeupJNI.UIVenusPipelineSettings_configEyeEnlargement(swigCPtr, this, level);
  }

  public void configFaceReshape(int level) {
    UIMakeupJNI.UIVenusPipelineSettings_configFaceReshape(swigCPtr, this, level);
  }

  public boolean getEnableEyeEnlarge() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableEyeEnlarge(swigCPtr, this);
  }

  public boolean getEnableFaceReshape() {
    return UIMakeupJNI.UIVenusPipelineSettings_getEnableFaceReshape(swigCPtr, this);
  }

  public int getWhitenTeethIntensity() {
    return UIMakeupJNI.UIVenusPipelineSettings_getWhitenTeethIntensity(swigCPtr, this);
  }

  /**
   * Static, so no instance address is involved. The UI enum's int value goes to native code, and
   * the int returned there is mapped through VN_EyebrowMode.swigToEnum. A null argument throws in
   * Java.
   */
  public static VN_EyebrowMode convertEyebrowModeToEngine(UIEyebrowMode eyebrowMode) {
    return VN_EyebrowMode.swigToEnum(UIMakeupJNI.UIVenusPipelineSettings_convertEyebrowModeToEngine(eyebrowMode.swigValue()));
  }

}
