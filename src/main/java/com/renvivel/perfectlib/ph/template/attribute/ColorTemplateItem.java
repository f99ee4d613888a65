/*
 * Parsed color attribute item that turns its fields into template data. It always produces one
 * ColorInfo with a freshly generated GUID. When PaletteParser reports no palette for this item's
 * GUID and source type, it also produces a one-color ColorSetRecord. Both go into a new
 * TemplateUtils.TemplateBuilder, together with the item's SKU GUID when present, and the builder
 * is returned wrapped by TemplateResults.
 */
package com.renvivel.perfectlib.ph.template.attribute;

import android.text.TextUtils;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.ph.template.ColorSetRecord;
import com.renvivel.perfectlib.ph.template.TemplateResults;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.thirdparty.com.google.common.base.Optional;

public final class ColorTemplateItem {

  public final String attr_sku_guid;

  public final String attr_guid;

  public final String attr_color_number;

  public final String attr_intensity;

  public final String attr_glow_intensity;

  public final String attr_coverage_intensity;

  public final String attr_skin_smooth_intensity;

  public final String inner_text;

  static {
    // Builds one instance when the class loads; the result is not kept.
    new ColorTemplateItem();
  }

  private ColorTemplateItem() {
    attr_sku_guid = "";
    attr_guid = "";
    attr_color_number = "";
    attr_intensity = "";
    attr_glow_intensity = "";
    attr_coverage_intensity = "";
    attr_skin_smooth_intensity = "";
    inner_text = "";
  }

  /**
   * Builds a color entry and, when the palette is not known yet for the source type, its color set.
   */
  public Optional<TemplateUtils.TemplateBuilder> createColorTemplate(String skuGuid, YMKPrimitiveData.SourceType sourceType) {
    // The caller must be on a worker thread; this is checked before any work.
    Threads.assertWorkerThread();

    TemplateUtils.TemplateBuilder builder = new TemplateUtils.TemplateBuilder();
    if (!TextUtils.isEmpty(attr_sku_guid)) {
      builder.skuGuids.add(attr_sku_guid);
    }

    String colorGuid = TemplateUtils.generateGuid();

    // Only the glow, coverage and skin-smooth intensities come from the item. The other slots get
    // fixed empty, "false" or "-1" values and one null.
    String extraData = YMKPrimitiveData.MakeupColor.ExtraData.toJSON("",
        "",
        "false",
        "-1",
        "",
        "-1",
        null,
        attr_glow_intensity,
        attr_coverage_intensity,
        attr_skin_smooth_intensity,
        "-1",
        "-1",
        "-1",
        "-1",
        "-1",
        "-1",
        "-1",
        "").toString();

    // The color text is the trimmed and normalized inner text, and the intensity string is passed
    // through as is.
    ColorInfo colorInfo = new ColorInfo(colorGuid,
        skuGuid,
        TemplateUtils.normalize(inner_text.trim()),
        String.valueOf(attr_intensity),
        sourceType.name(),
        extraData,
        attr_guid,
        "");

    builder.colorInfos.add(colorInfo);

    // When a palette already exists for this GUID and source type, no color set is added, and only
    // the ColorInfo is returned.
    boolean isMapped = PaletteParser.isPaletteAvailable(attr_guid, sourceType);

    if (!isMapped) {
      // Uses the item's GUID as the palette ID and the ColorInfo's set GUID as the set ID. The
      // count is 1 because the set holds only this color, and the flag is true only for DOWNLOAD
      // sources.
      ColorSetRecord colorSetRecord = new ColorSetRecord(
          attr_guid,
          colorInfo.getSetGUID(),
          1,
          "",
          "",
          sourceType.name(),
          TemplateUtils.MAKEUP_VERSION,
          sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
          attr_sku_guid,
          skuGuid,
          attr_color_number,
          "",
          GsonHelper.GSON_NO_EMPTY_STRING.toJson(new PaletteParser.Finish.FinishBuilder().build()));
      builder.colorSets.add(colorSetRecord);
    }

    return TemplateResults.wrap(builder);
  }
}
