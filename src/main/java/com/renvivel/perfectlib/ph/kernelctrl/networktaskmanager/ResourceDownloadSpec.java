/*
 * Collects the remote files a template needs and turns each into a download. The collect methods
 * walk parsed palette, pattern, lip and texture data. They fill a map from remote path to a
 * SubdirDownloadSpec whose local file name is a type prefix plus the remote file name.
 * getLocalPath then places that name under the spec's subdir and a folder, and createDownloader
 * builds a FileDownloader that fetches the remote path to that place, unzipping when the spec asks
 * for it.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.renvivel.common.network.DownloadTaskHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.LipItem;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ph.template.attribute.PatternAttributeBuilder;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.download.DownloadStateMonitors;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.DownloadPriority;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply only the base directory through getSubdir; the remote path, local file name
 * and unzip flag are fixed at construction.
 */
public abstract class ResourceDownloadSpec {
  private final String path;
  private final String fileName;
  private final boolean unzip;

  ResourceDownloadSpec(String fileName, String path, boolean unzip) {
    this.fileName = fileName;
    this.path = path;
    this.unzip = unzip;
  }

  public abstract String getSubdir();

  static Map<String, ResourceDownloadSpec> collectPaletteSources(
      PaletteParser parser, String subdir) {
    final Map<String, ResourceDownloadSpec> result = new HashMap<>();
    putSource(result, parser.attr_thumbnail, ResourceType.PALETTE_THUMBNAIL.value, subdir);
    return result;
  }

  /**
   * Gathers every non-empty image path of one mask entry under the same id; because the map is
   * keyed by remote path, two attributes naming the same URL leave a single entry.
   */
  private static Map<String, ResourceDownloadSpec> collectMaskSources(
      final ItemTemplateParser.MaskEntry parser, final String id, String subdir) {
    final Map<String, ResourceDownloadSpec> result = new HashMap<>();
    putSource(result, parser.attr_src, id, subdir);
    putSource(result, parser.attr_imagesrc, id, subdir);
    putSource(result, parser.attr_shapesrc, id, subdir);
    putSource(result, parser.attr_secondsrc, id, subdir);
    putSource(result, parser.attr_thumbnail, id, subdir);
    // The obb file is the only mask resource that can be unzipped, and only when its path ends in
    // .zip.
    putSourceTyped(
        result,
        parser.attr_obb_path,
        id,
        !TextUtils.isEmpty(parser.attr_obb_path) && parser.attr_obb_path.endsWith(".zip"),
        subdir);

    // Occluder paths are fetched only when they parse as absolute URIs; a relative path is
    // skipped, and URI.create throws IllegalArgumentException on a malformed one.
    if (!TextUtils.isEmpty(parser.attr_occluder_path)) {
      final URI testUri = URI.create(parser.attr_occluder_path);
      if (testUri.isAbsolute()) {
        putSource(result, parser.attr_occluder_path, id, subdir);
      }
    }

    putSource(result, parser.attr_shapesrc3d, id, subdir);
    putSource(result, parser.attr_feathersrc3d, id, subdir);
    return result;
  }

  public static Map<String, ResourceDownloadSpec> collectPatternSources(
      ItemTemplateParser parser, String subdir) {
    final Map<String, ResourceDownloadSpec> result = new HashMap<>();
    putSource(result, parser.attr_thumbnail, ResourceType.PATTERN_THUMBNAIL.value, subdir);
    // Mask ids are numbered from 1 within each mask group.
    for (ItemTemplateParser.PatternMask mask : parser.pattern_mask) {
      for (int maskEntryIndex = 0; maskEntryIndex < mask.mask.size(); ++maskEntryIndex) {
        // Ids restart at 1 in each group, so different groups can produce the same file name
        // prefix. Entries still stay distinct unless they share a remote path, in which case
        // putAll keeps the later one.
        final String id = ResourceType.PATTERN_MASK.value + "_" + (maskEntryIndex + 1);
        result.putAll(collectMaskSources(mask.mask.get(maskEntryIndex), id, subdir));
      }
    }

    for (ItemTemplateParser.PatternMaskCubeEyewear cubeEyewear : parser.pattern_mask_cube_eyewear) {
      for (int maskEntryIndex = 0; maskEntryIndex < cubeEyewear.mask.size(); ++maskEntryIndex) {
        final String id = ResourceType.PATTERN_MASK.value + "_" + (maskEntryIndex + 1);
        // Eyewear frames read six named sources from getFrame instead of going through
        // collectMaskSources, so none of them is unzipped.
        ItemTemplateParser.MaskProperties mask = cubeEyewear.getFrame(maskEntryIndex);
        Map<String, ResourceDownloadSpec> res = new HashMap<>();

        putSource(res, mask.getValue("front_src"), id, subdir);
        putSource(res, mask.getValue("left_src"), id, subdir);
        putSource(res, mask.getValue("right_src"), id, subdir);
        putSource(res, mask.getValue("env_region_src"), id, subdir);
        putSource(res, mask.getValue("env_map_src"), id, subdir);
        putSource(res, mask.getValue("env_frame_src"), id, subdir);

        result.putAll(res);
      }
    }

    for (ItemTemplateParser.TattooMask mask : parser.tattoo_mask) {
      for (int maskEntryIndex = 0; maskEntryIndex < mask.mask.size(); ++maskEntryIndex) {
        final String id = ResourceType.TATTOO_MASK.value + "_" + (maskEntryIndex + 1);
        result.putAll(collectMaskSources(mask.mask.get(maskEntryIndex), id, subdir));
      }
    }
    for (ItemTemplateParser.ColoredMask mask : parser.colored_mask) {
      for (int maskEntryIndex = 0; maskEntryIndex < mask.mask.size(); ++maskEntryIndex) {
        final String id = ResourceType.COLORED_MASK.value + "_" + (maskEntryIndex + 1);
        result.putAll(collectMaskSources(mask.mask.get(maskEntryIndex), id, subdir));
      }
    }
    return result;
  }

  static Map<String, ResourceDownloadSpec> collectShapeSources(LipItem lipItem, String subdir) {
    final Map<String, ResourceDownloadSpec> result = new HashMap<>();
    putSource(result, lipItem.attr_thumbnail, ResourceType.SHAPE_THUMBNAIL.value, subdir);
    // Every lip image except the thumbnail uses the shape_mask prefix; if the thumbnail and mask
    // share a URL, the mask entry replaces the thumbnail entry and its file is named with
    // shape_mask.
    putSource(result, lipItem.attr_mask, ResourceType.SHAPE_MASK.value, subdir);
    putSource(result, lipItem.attr_shadow, ResourceType.SHAPE_MASK.value, subdir);
    putSource(result, lipItem.attr_highlight, ResourceType.SHAPE_MASK.value, subdir);
    putSource(result, lipItem.attr_lip_shape_ombre, ResourceType.SHAPE_MASK.value, subdir);
    return result;
  }

  static Map<String, ResourceDownloadSpec> collectTextureSources(
      PatternAttributeBuilder builder, String subdir) {
    final Map<String, ResourceDownloadSpec> result = new HashMap<>();
    putSource(result, builder.attr_thumbnail, ResourceType.TEXTURE_THUMBNAIL.value, subdir);
    return result;
  }

  private static void putSource(
      Map<String, ResourceDownloadSpec> result,
      String remotePath,
      String typeName,
      String subdir) {
    putSourceTyped(result, remotePath, typeName, false, subdir);
  }

  private static void putSourceTyped(
      Map<String, ResourceDownloadSpec> result,
      String remotePath,
      String typeName,
      boolean unzip,
      String subdir) {
    // Empty or null paths are skipped. Example: type pattern_mask_2 and path a/b/mask.png give the
    // key a/b/mask.png and the file name pattern_mask_2_mask.png, since File.getName keeps the
    // text after the last slash.
    if (!TextUtils.isEmpty(remotePath)) {
      result.put(
          remotePath,
          new SubdirDownloadSpec(
              typeName + "_" + new File(remotePath).getName(), remotePath, unzip, subdir));
    }
  }

  /**
   * Returns "" for a null spec or an empty file name. Otherwise it creates the directory, with
   * folderName taken as a child of getSubdir(), and returns the file's absolute path. The mkdirs
   * result is ignored, so an existing directory is fine.
   */
  public static String getLocalPath(String folderName, ResourceDownloadSpec fileMap) {
    if (fileMap == null || TextUtils.isEmpty(fileMap.fileName)) {
      return "";
    }
    if (TextUtils.isEmpty(fileMap.fileName)) return "";
    File dir = new File(fileMap.getSubdir(), folderName);
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    // Example: subdir /data/res, folder look1 and file name pattern_thumbnail_t.png give
    // /data/res/look1/pattern_thumbnail_t.png.
    return new File(dir, fileMap.fileName).getAbsolutePath();
  }

  public static DownloadTaskHelper.FileDownloader createDownloader(
      String outputRoot, ResourceDownloadSpec spec, NetworkTaskManager.TaskPriority taskPriority) {
    // The remote path is resolved by NetworkManager.getHeDomainUri, and the downloader gets the
    // default state monitor and the current download thread priority.
    final DownloadTaskHelper.FileDownloader downloader =
        new DownloadTaskHelper.FileDownloader()
            .setURI(NetworkManager.getHeDomainUri(spec.path))
            .setMonitor(DownloadStateMonitors.DEFAULT)
            .setPriority(taskPriority)
            .setThreadPriority(DownloadPriority.getDownloadPriority());

    final String localPath = getLocalPath(outputRoot, spec);
    final ResourceDownloadSpec downloadSpec = spec;
    boolean unzip = downloadSpec.unzip;
    // When unzipping, the archive is written to the local path with _tmp appended and the local
    // path itself is passed to setWithUnZip; otherwise the file is saved directly at the local
    // path.
    if (unzip) {
      downloader
          .setDestination(new File(localPath + "_tmp"))
          .setWithUnZip(new File(localPath));
    } else {
      downloader
          .setDestination(new File(localPath));
    }
    return downloader;
  }

  /**
   * Each value becomes a local file name prefix, and mask values also get a 1-based index
   * appended.
   */
  enum ResourceType {
    PATTERN_THUMBNAIL("pattern_thumbnail"),
    PATTERN_MASK("pattern_mask"),
    TATTOO_MASK("tattoo_mask"),
    COLORED_MASK("colored_mask"),
    TEXTURE_THUMBNAIL("texture_thumbnail"),
    PALETTE_THUMBNAIL("palette_thumbnail"),
    SHAPE_THUMBNAIL("shape_thumbnail"),
    SHAPE_MASK("shape_mask"),
    ;

    final String value;

    ResourceType(String value) {
      this.value = value;
    }
  }
}
