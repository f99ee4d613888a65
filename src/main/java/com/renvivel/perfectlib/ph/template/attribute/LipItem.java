/*
 * Parsed lip-shape item that uses a download context to add a LookRecord to a template builder.
 * Each asset name on the item (thumbnail, mask, shadow, highlight, ombre) is looked up among the
 * context's downloaded components and turned into a local path rooted at the item's GUID. Those
 * paths and the intensity strings are packed into a JSON extra-data string, and the record is
 * added to the builder's shapes. The work must run on a worker thread.
 */
package com.renvivel.perfectlib.ph.template.attribute;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadContext;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourceDownloadSpec;
import com.renvivel.perfectlib.ph.template.LookRecord;
import com.renvivel.perfectlib.ph.template.TemplateUtils;

import java.util.Map;

import org.json.JSONObject;

public final class LipItem {

  /**
   * Shared instance with every field empty.
   */
  public static final LipItem instance = new LipItem();

  public final String attr_guid;

  public final String attr_thumbnail;

  public final String attr_mask;

  public final String attr_shadow;

  public final String attr_highlight;

  public final String attr_lip_shape_ombre;

  public final String attr_height_intensity;
  public final String attr_height_upper_intensity;
  public final String attr_height_lower_intensity;
  public final String attr_size_intensity;

  public final String attr_width_intensity;

  public final String attr_mshaped_intensity;

  public final String attr_lip_shape_roi_start;

  public final String attr_itemZIP;

  private LipItem() {
    attr_guid = "";
    attr_thumbnail = "";
    attr_mask = "";
    attr_shadow = "";
    attr_highlight = "";
    attr_lip_shape_ombre = "";
    attr_height_intensity = "";
    attr_height_upper_intensity = "";
    attr_height_lower_intensity = "";
    attr_size_intensity = "";
    attr_width_intensity = "";
    attr_mshaped_intensity = "";
    attr_lip_shape_roi_start = "";
    attr_itemZIP = "";
  }

  /**
   * Returns the builder passed in, or a new one if it is null, after adding this item's look
   * record.
   */
  public TemplateUtils.TemplateBuilder toTemplate(TemplateUtils.TemplateBuilder builder, DownloadContext downloadContext) {
    return buildTemplate(this, builder, downloadContext);
  }

  /**
   * Resolves the downloaded files of the item and adds a look record to the builder.
   */
  private static TemplateUtils.TemplateBuilder buildTemplate(final LipItem item, final TemplateUtils.TemplateBuilder inputBuilder, DownloadContext downloadContext) {
    Threads.assertWorkerThread();

    // A null builder is accepted and replaced by a new one, so callers can either collect several
    // items into one builder or start fresh.
    TemplateUtils.TemplateBuilder builder = inputBuilder != null ? inputBuilder : new TemplateUtils.TemplateBuilder();

    DownloadContext context = downloadContext;
    // The item's GUID serves as the root directory for resolving every downloaded file.
    String rootDir = item.attr_guid;

    // An asset name that is not among the components makes map.get return null, and that null is
    // what getLocalPath receives for the asset.
    Map<String, ResourceDownloadSpec> paths = context.components;
    String thumbPath = ResourceDownloadSpec.getLocalPath(rootDir, paths.get(item.attr_thumbnail));
    String maskPath = ResourceDownloadSpec.getLocalPath(rootDir, paths.get(item.attr_mask));
    String shadowPath = ResourceDownloadSpec.getLocalPath(rootDir, paths.get(item.attr_shadow));
    String highlightPath = ResourceDownloadSpec.getLocalPath(rootDir, paths.get(item.attr_highlight));
    String lipShapePath = ResourceDownloadSpec.getLocalPath(rootDir, paths.get(item.attr_lip_shape_ombre));

    // Stays empty if building the JSON throws, so the record is still added, with empty extra
    // data.
    String extraData = "";
    JSONObject json;
    try {
      json = new JSONObject();
      json.put("attr_guid", item.attr_guid);
      // The JSON stores the resolved local paths for the five assets instead of their template
      // names. The intensity, ROI and zip fields are copied unchanged.
      json.put("attr_thumbnail", thumbPath);
      json.put("attr_mask", maskPath);
      json.put("attr_shadow", shadowPath);
      json.put("attr_highlight", highlightPath);
      json.put("attr_lip_shape_ombre", lipShapePath);
      json.put("attr_height_intensity", item.attr_height_intensity);
      json.put("attr_height_upper_intensity", item.attr_height_upper_intensity);
      json.put("attr_height_lower_intensity", item.attr_height_lower_intensity);
      json.put("attr_size_intensity", item.attr_size_intensity);
      json.put("attr_width_intensity", item.attr_width_intensity);
      json.put("attr_mshaped_intensity", item.attr_mshaped_intensity);
      json.put("attr_lip_shape_roi_start", item.attr_lip_shape_roi_start);
      json.put("attr_itemZIP", item.attr_itemZIP);
      extraData = json.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The record's thumbnail is the resolved local path. Its GUID is the item's GUID, which
    // LookRecord uses to find a display name.
    LookRecord lookRocord = new LookRecord(
        item.attr_guid,
        thumbPath,
        extraData);

    builder.shapes.add(lookRocord);

    return builder;
  }
}
