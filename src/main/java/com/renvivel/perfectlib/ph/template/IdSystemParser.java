/*
 * Parses a content server reply with Gson into a Response that holds four lists of version-tagged
 * components. Each getter turns one list into (item, version) pairs and skips entries without an
 * item. Keys the reply omits keep an immutable empty list, so their getters return empty lists.
 */
package com.renvivel.perfectlib.ph.template;

import android.util.Pair;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.LipItem;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ph.template.attribute.PatternAttributeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The content server's reply for ID-system components (JSON): the patterns, textures, palettes
 * and shapes asked for, each with its version:
 * {"patterns": [{"version": 3, "item": {...}}], "textures": [...], "palettes": [...], "shapes": [...]}.
 */
public final class IdSystemParser {

  private IdSystemParser() {
  }

  public static Response parse(String body) {
    // Gson returns null here for a null body and throws on malformed JSON, so callers must handle
    // both before using the Response.
    return GsonHelper.GSON.fromJson(body, Response.class);
  }

  /** One component and its version. */
  public static final class Versioned<T> {
    public final long version;
    public final T item;

    /**
     * Gson calls this private constructor by reflection and then overwrites version and item from
     * the JSON; an entry without "item" keeps item as null.
     */
    private Versioned() {
      version = 0;
      item = null;
    }
  }

  /**
   * Instances come only from parse, because the constructor is private and Gson creates them by
   * reflection.
   */
  public static final class Response {
    public final List<Versioned<ItemTemplateParser>> patterns = Collections.emptyList();
    public final List<Versioned<PatternAttributeBuilder>> textures = Collections.emptyList();
    public final List<Versioned<PaletteParser>> palettes = Collections.emptyList();
    public final List<Versioned<LipItem>> shapes = Collections.emptyList();

    private Response() {
    }

    /**
     * Keeps input order and drops entries whose item is null. For [{version 3, item A}, {version
     * 4, no item}] the result is [(A, 3)], with the version boxed to Long. A new list is built on
     * each call.
     */
    private static <T> List<Pair<T, Long>> pairs(List<Versioned<T>> items) {
      final List<Pair<T, Long>> pairs = new ArrayList<>();
      for (Versioned<T> item : items) {
        if (item.item != null) {
          pairs.add(Pair.create(item.item, item.version));
        }
      }
      return pairs;
    }

    public List<Pair<ItemTemplateParser, Long>> getItemTemplates() {
      return pairs(patterns);
    }

    public List<Pair<PatternAttributeBuilder, Long>> getPatternAttributes() {
      return pairs(textures);
    }

    public List<Pair<PaletteParser, Long>> getPalettes() {
      return pairs(palettes);
    }

    public List<Pair<LipItem, Long>> getLipItems() {
      return pairs(shapes);
    }
  }
}
