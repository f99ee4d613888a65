/*
 * Gson models for the SKU template JSON. SkuRoot holds SkuList entries, each SkuList holds SkuItem
 * entries, and each SkuItem carries image, text, input and display-color attribute lists. Fields
 * are final and start as empty strings or empty lists, so a key absent from the JSON keeps that
 * default. SkuItem also resolves image paths: getImagePath finds the first image with a given
 * name, and resolvePath turns a relative result into a path under the SKU's downloaded image
 * folder.
 */
package com.renvivel.perfectlib.ph.template;

import android.text.TextUtils;

import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuDownloadHelper;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the SKU template JSON: "attr_version" and a list of "skus" at the top level.
 */
public final class SkuTemplateJson {

  public static final class SkuRoot {
    public final String attr_version;
    /**
     * Collections.emptyList() is immutable, so this default can be replaced by parsing but not
     * added to.
     */
    public final List<SkuList> skus = Collections.emptyList();
    /**
     * Shared instance that holds only the defaults.
     */
    public static final SkuRoot instance = new SkuRoot();

    private SkuRoot() {
      attr_version = "";
    }
  }

  public static final class SkuList {
    public final List<SkuItem> sku = Collections.emptyList();

    private SkuList() {
    }
  }

  public static final class SkuItem {
    public final String attr_guid;

    public final List<Object> button = Collections.emptyList();

    private SkuItem() {
      attr_guid = "";
    }

    public final List<ImageAttr> image = Collections.emptyList();

    // Relative paths are prefixed with the folder of the SKU's image zip.
    private String resolvePath(Sku sku, String path) {
      // A null or empty path resolves to an empty string.
      if (TextUtils.isEmpty(path)) {
        return "";
      } else if (!path.startsWith("http")) {
        try {
          String rootPath = SkuDownloadHelper.getFolderPath(sku, SkuDownloadHelper.SkuFileType.IMAGE_ZIP);
          // Joined with no separator added, so folder "/a/b/" and path "x.png" give "/a/b/x.png".
          return rootPath + path;
        } catch (Throwable e) {
          // If the folder lookup throws, the error is logged and the relative path is returned as
          // is.
          Log.e("RoomJsonParser", "[fillFolderPathIfNotHttp] failed, skuGuid="+ attr_guid);
        }
      }
      return path;
    }
    private String getImagePath(String name) {
      try {
        FluentIterable<ImageAttr> iterable = FluentIterable.from(image);
        // Takes the first image whose attr_name equals the requested name. A null entry in the
        // list throws from requireNonNull, and the catch below handles it.
        Optional<ImageAttr> optional = iterable.filter(imageAttr -> name.equals(Objects.requireNonNull(imageAttr).attr_name)).first();
        if (optional.isPresent()) {
          return optional.get().attr_path;
        }
      } catch (Throwable e) {
        Log.d("RoomJsonParser", "[getImagePath]", e);
      }

      // No match and any failure both give an empty string, which resolvePath keeps empty.
      return "";
    }

    public final List<TextAttr> text = Collections.emptyList();
    public final List<ColorListAttr> display_color = Collections.emptyList();

    /**
     * Each path getter looks up a fixed image name and resolves it against the SKU's image folder.
     */
    public final String getMenuPopupPath(Sku sku) {
      String path = getImagePath("menu_popup_n");
      return resolvePath(sku, path);
    }
    public final String getThumbnailPath(Sku sku) {
      String path = getImagePath("sku_thumbnail");
      return resolvePath(sku, path);
    }

    public final String getMenuPath(Sku sku) {
      String path = getImagePath("menu");
      return resolvePath(sku, path);
    }

    public final List<ItemNameAttr> input = Collections.emptyList();
    /**
     * Shared instance that holds only the defaults.
     */
    public static final SkuItem instance = new SkuItem();
  }

  public static final class ItemNameAttr {
    public final String attr_item_guid;
    public final String attr_name;
    public final String attr_hidden;

    private ItemNameAttr() {
      attr_item_guid = "";
      attr_name = "";
      attr_hidden = "";
    }
  }

  public static final class ColorListAttr {
    public final String attr_item_guid;
    public final String attr_color_list;

    private ColorListAttr() {
      attr_item_guid = "";
      attr_color_list = "";
    }
  }

  public static final class TextAttr {
    public final String attr_item_guid;
    public final String attr_subitem_guid;
    public final String attr_name;
    public final String attr_path;
    public final String attr_value;

    private TextAttr() {
      attr_item_guid = "";
      attr_subitem_guid = "";
      attr_name = "";
      attr_path = "";
      attr_value = "";
    }
  }

  public static final class ImageAttr {
    public final String attr_item_guid;
    public final String attr_name;
    public final String attr_path;

    private ImageAttr() {
      attr_item_guid = "";
      attr_name = "";
      attr_path = "";
    }
  }
}
