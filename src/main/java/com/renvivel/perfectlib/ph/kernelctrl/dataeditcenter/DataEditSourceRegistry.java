/*
 * Collects the parameters applied on the live camera, one MakeupParams-typed field per makeup
 * feature, set through typed setters and read through a few getters. MakeupParams carries the
 * values all features share, and each subclass adds what its own feature needs. LayeredData takes
 * its pattern, palette and colors from its first LayerSetting. Subclasses that lack a value pass
 * defaults to the base constructor: empty strings, a null lipstick guid, an empty color list and
 * intensity 0. So an absent part shows as these defaults rather than as null. getFaceContourParams
 * chooses between fields by their content, not by the order of the setter calls.
 */
package com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter;

import com.renvivel.perfectlib.makeupcam.camera.BackgroundPayload;
import com.renvivel.perfectlib.makeupcam.camera.EarringsPayload;
import com.renvivel.perfectlib.makeupcam.camera.HairDyePayload;
import com.renvivel.perfectlib.makeupcam.camera.LiveParameters;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The makeup applied on the live camera, one record for each feature, as the analytics events
 * report it (LiveMakeupConverter builds it from the live settings).
 */
public final class DataEditSourceRegistry {
  private int version;
  /**
   * Each feature field is null until its setter runs. Most setters accept only their feature's
   * subclass, while eyeLashes, concealer and bronzer accept any MakeupParams.
   */
  private MakeupParams skinToner;
  private MakeupParams hairDye;
  private MakeupParams eyeShadowLiner;
  private MakeupParams eyeLashes;
  private MakeupParams blush;
  private MakeupParams lipstick;
  private MakeupParams eyeBrow;
  private MakeupParams eyeContact;
  private MakeupParams eyewear;
  private MakeupParams earrings;
  private MakeupParams highlight;
  private MakeupParams contour;
  private MakeupParams lipLiner;
  private MakeupParams concealer;
  private MakeupParams bronzer;
  private MakeupParams background;
  /**
   * Starts as an immutable empty list, so it is not null before setReshapeModes; that setter
   * stores the caller's list as given, null included.
   */
  private List<BeautyMode> reshapeModes = Collections.emptyList();

  public void setVersion(int version) {
    this.version = version;
  }

  public void setSkinToner(SkinTonerData skinToner) {
    this.skinToner = skinToner;
  }

  public void setHairDye(HairDyeData hairDye) {
    this.hairDye = hairDye;
  }

  public void setEyeShadowLiner(EyeShadowData eyeShadowLiner) {
    this.eyeShadowLiner = eyeShadowLiner;
  }

  /**
   * Takes plain MakeupParams, unlike most setters here, so a record of any kind can be stored for
   * lashes.
   */
  public void setEyeLashes(MakeupParams eyeLashes) {
    this.eyeLashes = eyeLashes;
  }

  /**
   * Returns null when setEyeLashes was never called.
   */
  public MakeupParams getEyelashesParams() {
    return eyeLashes;
  }

  public void setBlush(BlushData blush) {
    this.blush = blush;
  }

  public void setLipstick(LipstickData lipstick) {
    this.lipstick = lipstick;
  }

  public void setEyeBrow(EyeBrowData eyeBrow) {
    this.eyeBrow = eyeBrow;
  }

  public void setEyeContact(EyeContactData eyeContact) {
    this.eyeContact = eyeContact;
  }

  public void setEyewear(EyewearData eyewear) {
    this.eyewear = eyewear;
  }

  public void setEarrings(EarringsData earrings) {
    this.earrings = earrings;
  }

  public void setHighlight(FaceContourData highlight) {
    this.highlight = highlight;
  }

  public void setContour(FaceContourData contour) {
    this.contour = contour;
  }

  /** The face contour's record: the contour's, else the highlight's. */
  public MakeupParams getFaceContourParams() {
    // Contour wins when both are set; when neither is set the result is null.
    return contour != null ? contour : highlight;
  }

  public void setLipLiner(LipLinerData lipLiner) {
    this.lipLiner = lipLiner;
  }

  public void setConcealer(MakeupParams concealer) {
    this.concealer = concealer;
  }

  public void setBronzer(MakeupParams bronzer) {
    this.bronzer = bronzer;
  }

  public void setBackground(BackgroundData background) {
    this.background = background;
  }

  public void setReshapeModes(List<BeautyMode> reshapeModes) {
    this.reshapeModes = reshapeModes;
  }

  /**
   * One applied feature: its SKU, item, pattern, palette, SKU set, lipstick style, colors and
   * intensity.
   */
  public static class MakeupParams {
    /**
     * May be null; FaceArtData passes none. getGuid and LipstickData.getSkuGuids check for null
     * before using it.
     */
    private final Sku sku;
    private final String skuItemGuid;
    private final String patternGuid;
    private final String paletteGuid;
    private final String skuSetId;
    private final String lipstickGuid;
    private final List<YMKPrimitiveData.MakeupColor> colors;
    private final int intensity;

    public MakeupParams(Sku sku, String skuItemGuid, String patternGuid, String paletteGuid, String skuSetId,
        String lipstickGuid, List<YMKPrimitiveData.MakeupColor> colors, int intensity) {
      this.sku = sku;
      this.skuItemGuid = skuItemGuid;
      this.patternGuid = patternGuid;
      this.paletteGuid = paletteGuid;
      this.skuSetId = skuSetId;
      this.lipstickGuid = lipstickGuid;
      this.colors = colors;
      this.intensity = intensity;
    }

    public Sku getSku() {
      return sku;
    }

    /** The SKU's GUID; "" without a SKU. */
    public String getGuid() {
      return sku != null ? sku.getSkuGuid() : "";
    }

    public String getSkuItemGuid() {
      return skuItemGuid;
    }

    public String getPatternGuid() {
      return patternGuid;
    }

    public String getPaletteGuid() {
      return paletteGuid;
    }

    public String getSkuSetId() {
      return skuSetId;
    }

    /**
     * Returns the same skuSetId field as getSkuSetId.
     */
    public String getSkuSetGuid() {
      return skuSetId;
    }

    public String getLipstickGuid() {
      return lipstickGuid;
    }

    public List<YMKPrimitiveData.MakeupColor> getMakeupColors() {
      return colors;
    }

    /**
     * Returns the same list object as getMakeupColors.
     */
    public List<YMKPrimitiveData.MakeupColor> getColors() {
      return colors;
    }

    public int getIntensity() {
      return intensity;
    }
  }

  /**
   * One layer of a feature drawn in several layers: its pattern, palette, sub-palette, the
   * palette color and pattern mask it uses, and its colors.
   */
  public static class LayerSetting {
    private final String patternGuid;
    private final String paletteGuid;
    private final String subPaletteGuid;
    private final int paletteIndex;
    private final int maskIndex;
    private final List<YMKPrimitiveData.MakeupColor> colors;

    /**
     * Package-private, so code outside this package builds layers through EyeShadowSetting,
     * BlushSetting or LipLinerSetting.
     */
    LayerSetting(String patternGuid, String paletteGuid, String subPaletteGuid, int paletteIndex, int maskIndex,
        List<YMKPrimitiveData.MakeupColor> colors) {
      this.patternGuid = patternGuid;
      this.paletteGuid = paletteGuid;
      this.subPaletteGuid = subPaletteGuid;
      this.paletteIndex = paletteIndex;
      this.maskIndex = maskIndex;
      this.colors = colors;
    }

    public String getPatternGuid() {
      return patternGuid;
    }

    public String getPaletteGuid() {
      return paletteGuid;
    }

    public int getPaletteIndex() {
      return paletteIndex;
    }

    public List<YMKPrimitiveData.MakeupColor> getColors() {
      return colors;
    }
  }

  /**
   * A feature drawn in layers; its pattern and palette are those of its first layer. Colors
   * picked by the user rather than from a palette are custom; the live settings hold none.
   */
  public static class LayeredData<S extends LayerSetting> extends MakeupParams {
    private final List<S> settings;

    /**
     * With settings [A, B], the pattern, palette and colors come from A, and B is reachable only
     * through getSettings. An empty list gives empty strings and no colors. The item guid is
     * always "", the lipstick guid null and the intensity 0, whatever the layers hold. A null list
     * throws a NullPointerException at isEmpty.
     */
    LayeredData(Sku sku, List<S> settings, String skuSetId) {
      super(sku, "", settings.isEmpty() ? "" : settings.get(0).getPatternGuid(),
          settings.isEmpty() ? "" : settings.get(0).getPaletteGuid(), skuSetId, null,
          settings.isEmpty() ? Collections.<YMKPrimitiveData.MakeupColor>emptyList() : settings.get(0).getColors(),
          0);
      this.settings = settings;
    }

    public List<S> getSettings() {
      return settings;
    }

    public boolean isCustomColor() {
      return false;
    }
  }

  public static final class EyeShadowData extends LayeredData<EyeShadowData.EyeShadowSetting> {
    /**
     * Eye shadow is the only layered feature that takes a SKU set id; blush and lip liner pass "".
     */
    public EyeShadowData(Sku sku, List<EyeShadowSetting> settings, String skuSetId) {
      super(sku, settings, skuSetId);
    }

    public static final class EyeShadowSetting extends LayerSetting {
      public EyeShadowSetting(String patternGuid, String paletteGuid, String subPaletteGuid, int paletteIndex,
          int maskIndex, List<YMKPrimitiveData.MakeupColor> colors) {
        super(patternGuid, paletteGuid, subPaletteGuid, paletteIndex, maskIndex, colors);
      }
    }
  }

  public static final class BlushData extends LayeredData<BlushData.BlushSetting> {
    public BlushData(Sku sku, List<BlushSetting> settings) {
      super(sku, settings, "");
    }

    public static final class BlushSetting extends LayerSetting {
      public BlushSetting(String patternGuid, String paletteGuid, String subPaletteGuid, int paletteIndex,
          int maskIndex, List<YMKPrimitiveData.MakeupColor> colors) {
        super(patternGuid, paletteGuid, subPaletteGuid, paletteIndex, maskIndex, colors);
      }
    }
  }

  public static final class LipLinerData extends LayeredData<LipLinerData.LipLinerSetting> {
    public LipLinerData(Sku sku, List<LipLinerSetting> settings) {
      super(sku, settings, "");
    }

    public static final class LipLinerSetting extends LayerSetting {
      public LipLinerSetting(String patternGuid, String paletteGuid, String subPaletteGuid, int paletteIndex,
          int maskIndex, List<YMKPrimitiveData.MakeupColor> colors) {
        super(patternGuid, paletteGuid, subPaletteGuid, paletteIndex, maskIndex, colors);
      }
    }
  }

  public static final class SkinTonerData extends MakeupParams {
    public SkinTonerData(Sku sku, String paletteGuid, String skuSetId, List<YMKPrimitiveData.MakeupColor> colors,
        int intensity) {
      // Skin toner has no pattern or item, only a palette, its colors and an intensity.
      super(sku, "", "", paletteGuid, skuSetId, null, colors, intensity);
    }
  }

  public static final class EyeBrowData extends MakeupParams {
    private final LiveParameters.Eyebrow.Setting setting;

    public EyeBrowData(Sku sku, String patternGuid, String paletteGuid, String skuSetId,
        List<YMKPrimitiveData.MakeupColor> colors, int intensity, LiveParameters.Eyebrow.Setting setting) {
      super(sku, "", patternGuid, paletteGuid, skuSetId, null, colors, intensity);
      this.setting = setting;
    }
  }

  public static final class EyeContactData extends MakeupParams {
    private final int sizeIntensity;

    public EyeContactData(Sku sku, String patternGuid, String paletteGuid, String skuSetId,
        List<YMKPrimitiveData.MakeupColor> colors, int intensity, int sizeIntensity) {
      // sizeIntensity is stored beside the base intensity and does not replace it.
      super(sku, "", patternGuid, paletteGuid, skuSetId, null, colors, intensity);
      this.sizeIntensity = sizeIntensity;
    }
  }

  public static final class EyewearData extends MakeupParams {
    public EyewearData(Sku sku, String skuItemGuid, String patternGuid) {
      // Eyewear carries only a SKU, an item and a pattern; its palette and set are "", with no
      // colors and intensity 0.
      super(sku, skuItemGuid, patternGuid, "", "", null, Collections.<YMKPrimitiveData.MakeupColor>emptyList(), 0);
    }
  }

  public static final class EarringsData extends MakeupParams {
    private final EarringsPayload payload;

    public EarringsData(Sku sku, String skuItemGuid, EarringsPayload payload) {
      // Earrings are identified by SKU and item only; any further detail lives in the payload.
      super(sku, skuItemGuid, "", "", "", null, Collections.<YMKPrimitiveData.MakeupColor>emptyList(), 0);
      this.payload = payload;
    }

    public EarringsPayload getPayload() {
      return payload;
    }
  }

  public static final class BackgroundData extends MakeupParams {
    private final BackgroundPayload payload;

    public BackgroundData(Sku sku, BackgroundPayload payload) {
      // A background has only a SKU at the base level; its content lives in the payload.
      super(sku, "", "", "", "", null, Collections.<YMKPrimitiveData.MakeupColor>emptyList(), 0);
      this.payload = payload;
    }
  }

  public static final class FaceArtData extends MakeupParams {
    /**
     * Starts as an empty list and is replaced as a whole by setPatternGuids.
     */
    private List<String> patternGuids = Collections.emptyList();

    public FaceArtData() {
      // The SKU is null, so getGuid returns "" for face art.
      super(null, "", "", "", "", null, Collections.<YMKPrimitiveData.MakeupColor>emptyList(), 0);
    }

    public List<String> getPatternGuids() {
      return patternGuids;
    }

    public void setPatternGuids(List<String> patternGuids) {
      this.patternGuids = patternGuids;
    }
  }

  /**
   * Highlight or contour: the palette color and pattern mask it uses, and the order it was
   * applied in.
   */
  public static final class FaceContourData extends MakeupParams {
    private final int maskIndex;
    private final int paletteIndex;
    /**
     * applySN is the only field of this record that can change after construction, through
     * setApplySN.
     */
    private int applySN;

    /**
     * The parameter order differs from the field order: applySN, then maskIndex, then
     * paletteIndex. Since all three are ints, swapping the last two still compiles.
     */
    public FaceContourData(Sku sku, String patternGuid, String paletteGuid, String skuSetId,
        List<YMKPrimitiveData.MakeupColor> colors, int intensity, int applySN, int maskIndex, int paletteIndex) {
      super(sku, "", patternGuid, paletteGuid, skuSetId, null, colors, intensity);
      this.applySN = applySN;
      this.maskIndex = maskIndex;
      this.paletteIndex = paletteIndex;
    }

    public int getPaletteIndex() {
      return paletteIndex;
    }

    public void setApplySN(int applySN) {
      this.applySN = applySN;
    }
  }

  /**
   * Hair dye: its params, and with a payload the reversed-color flag (the payload's color
   * switch). Its palettes are its own palette; its intensities those of its colors.
   */
  public static final class HairDyeData extends MakeupParams {
    private final HairDyePayload payload;

    public HairDyeData(MakeupParams params) {
      // Without a payload, isColorReversed is false.
      this(params, null);
    }

    /**
     * Copies each base value of params, but the color list is passed on as the same object, so
     * later changes to that list show in both records.
     */
    public HairDyeData(MakeupParams params, HairDyePayload payload) {
      super(params.getSku(), params.getSkuItemGuid(), params.getPatternGuid(), params.getPaletteGuid(),
          params.getSkuSetId(), params.getLipstickGuid(), params.getMakeupColors(), params.getIntensity());
      this.payload = payload;
    }

    public List<String> getPaletteGuids() {
      // A null palette guid gives an empty list, while an empty-string guid still gives the
      // one-element list [""].
      return getPaletteGuid() == null ? Collections.<String>emptyList() : Collections.singletonList(getPaletteGuid());
    }

    /**
     * One entry per color, in color order: colors with intensities 40 and 70 give [40, 70], and no
     * colors give []. A null color list throws.
     */
    public List<Integer> getIntensities() {
      final List<Integer> intensities = new ArrayList<>();
      for (YMKPrimitiveData.MakeupColor color : getColors()) {
        intensities.add(color.getIntensity());
      }
      return intensities;
    }

    public boolean isColorReversed() {
      return payload != null && payload.isSwitchColor();
    }
  }

  /** Where on the lips an effect starts (x, y) and ends (x, y). */
  public static final class LipstickPoint {
    public final int startX;
    public final int startY;
    public final int endX;
    public final int endY;

    public LipstickPoint(int startX, int startY, int endX, int endY) {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
    }
  }

  /**
   * Lipstick: the palette's colors and style. Its item, SKU and palette lists hold its own item,
   * SKU and palette.
   */
  public static final class LipstickData extends MakeupParams {
    private final int shineIntensity;
    private final LipstickPoint point;
    private final int layer;

    public LipstickData(Sku sku, String patternGuid, String paletteGuid, String skuSetId, String lipstickGuid,
        List<YMKPrimitiveData.MakeupColor> colors, int intensity, int shineIntensity, LipstickPoint point, int layer) {
      // The only subclass that takes a lipstick guid as its own argument; HairDyeData copies
      // whatever its params hold.
      super(sku, "", patternGuid, paletteGuid, skuSetId, lipstickGuid, colors, intensity);
      this.shineIntensity = shineIntensity;
      this.point = point;
      this.layer = layer;
    }

    public List<String> getPaletteGuids() {
      return getPaletteGuid() == null ? Collections.<String>emptyList() : Collections.singletonList(getPaletteGuid());
    }

    public List<String> getSkuGuids() {
      // Tests the SKU for null, not its guid, so any SKU yields a one-element list holding
      // whatever guid it returns.
      return getSku() == null ? Collections.<String>emptyList() : Collections.singletonList(getGuid());
    }

    public List<String> getItemGuids() {
      // Item guids are the palette guids, not skuItemGuid, which LipstickData always sets to "".
      return getPaletteGuids();
    }
  }
}
