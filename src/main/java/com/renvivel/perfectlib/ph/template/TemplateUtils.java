package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Pair;
import android.text.TextUtils;

import com.renvivel.common.io.IO;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.SkuDataForProtocol;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.LocalizedString;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.database.ymk.color.ColorTable;
import com.renvivel.perfectlib.ph.database.ymk.localization.Localization;
import com.renvivel.perfectlib.ph.database.ymk.look.Look;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.database.ymk.mask.MaskDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteStyle;
import com.renvivel.perfectlib.ph.database.ymk.palette.ShapeInfo;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfo;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.style.StyleRecord;
import com.renvivel.perfectlib.ph.database.ymk.tattooMask.TattooMaskDao;
import com.renvivel.perfectlib.ph.database.ymk.tattooMask.TattooMaskInfo;
import com.renvivel.perfectlib.ph.database.ymk.texture.TextureDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.io.reactivex.Maybe;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Makeup templates: what a parser collects from one template (TemplateBuilder), the parse of a
 * template file, saving the records in the database, and the number and color formats of the
 * templates.
 */
public final class TemplateUtils {

  /**
   * The makeup version of the templates that this SDK reads.
   */
  public static final int MAKEUP_VERSION = 9;

  private TemplateUtils() {
  }

  /**
   * A template file: its folder (ending with a separator, or "assets://..." for a packaged one),
   * its name and where it comes from.
   */
  public static final class Source {
    final String basePath;
    final String fileName;
    final YMKPrimitiveData.SourceType sourceType;

    public Source(String basePath, String fileName, YMKPrimitiveData.SourceType sourceType) {
      this.basePath = basePath;
      this.fileName = fileName;
      this.sourceType = sourceType;
    }
  }

  /**
   * A component that a template names and that is downloaded on its own.
   */
  public static final class DownloadComponent {
    public enum ComponentType {
      ID_SYSTEM
    }

    private final String id;
    private final ComponentType type;
    private final BeautyMode beautyMode;
    private final YMKPrimitiveData.SourceType sourceType;

    public DownloadComponent(String id, ComponentType type, BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType) {
      this.id = id;
      this.type = type;
      this.beautyMode = beautyMode;
      this.sourceType = sourceType;
    }

    public String getId() {
      return id;
    }

    public ComponentType getType() {
      return type;
    }

    public BeautyMode getBeautyMode() {
      return beautyMode;
    }

    public YMKPrimitiveData.SourceType getSourceType() {
      return sourceType;
    }

    /** Downloads this ID-system component; gives its record and the templates parsed from it. */
    public Maybe<Pair<TemplateRecord, TemplateResult>> getDownloadMaybe(String sku, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable cancelable) {
      return ComponentDownloader.getIdSystemData2(Collections.singletonList(id), sku, beautyMode, sourceType, MAKEUP_VERSION, priority, cancelable)
          .filter(p -> !p.first.isEmpty()).map(p -> Pair.create(p.first.get(0), p.second));
    }
  }

  /**
   * The records that parsing one template gives. The parsers name some lists in two or three
   * ways; those names refer to the same list.
   */
  public static final class TemplateBuilder {
    public final List<ColorInfo> colorInfos = new ArrayList<>();
    public final List<ColorInfo> paletteColorInfos = colorInfos;
    /** The colors of each effect, by effect GUID. */
    public final Map<String, List<ColorInfo>> colorInfosBySet = new LinkedHashMap<>();
    public final List<ColorSetRecord> colorSetRecords = new ArrayList<>();
    public final List<ColorSetRecord> colorSets = colorSetRecords;
    public final List<ColorSetRecord> palettes = colorSetRecords;
    public final List<EffectInfo> effectInfos = new ArrayList<>();
    public final List<EffectInfo> effects = effectInfos;
    public final List<MaskInfo> maskInfos = new ArrayList<>();
    public final List<MaskInfo> masks = maskInfos;
    public final List<PatternEntry> patternEntries = new ArrayList<>();
    public final List<PatternEntry> patterns = patternEntries;
    public final List<TattooMaskInfo> tattooMaskInfos = new ArrayList<>();
    public final List<TattooMaskInfo> tattooMasks = tattooMaskInfos;
    public final List<TextureInfo> textureInfos = new ArrayList<>();
    /** Texture templates (a GUID and its thumbnails). */
    public final List<TemplateEntry> textures = new ArrayList<>();
    public final List<TemplateEntry> templates = textures;
    public final List<TemplateEntry> entries = textures;
    public final List<StyleRecord> styleRecords = new ArrayList<>();
    public final List<StyleRecord> styles = styleRecords;
    public final List<PaletteStyle> paletteStyles = new ArrayList<>();
    public final List<PaletteStyle> paletteRecords = paletteStyles;
    public final List<ShapeInfo> shapeInfos = new ArrayList<>();
    /** Shape templates (lip shapes). */
    public final List<LookRecord> shapes = new ArrayList<>();
    public final List<Localization> localizations = new ArrayList<>();
    public final List<Look> looks = new ArrayList<>();
    public final List<LookType> lookTypes = new ArrayList<>();
    /** The palettes of each pattern, by pattern GUID. */
    public final Map<String, List<PatternPaletteInfo>> patternInfos = new LinkedHashMap<>();
    public final Map<String, List<PatternPaletteInfo>> patternPalettes = patternInfos;
    /** The patterns of each palette, by palette GUID. */
    public final Map<String, List<PatternPaletteInfo>> skuPatterns = new LinkedHashMap<>();
    public final Map<String, List<PatternPaletteInfo>> patternInfosByGuid = skuPatterns;
    public final Map<String, List<PatternPaletteInfo>> paletteEffectIds = skuPatterns;
    public final Map<String, DownloadComponent> downloadComponents = new LinkedHashMap<>();
    public final Set<String> skuGuids = new LinkedHashSet<>();
    /** The ID-system content zips that the template names, by ID. */
    public final Map<String, SkuDataForProtocol.DownloadComponent> idcZipDownloadComponents = new LinkedHashMap<>();
    public final Map<String, SkuDataForProtocol.DownloadComponent> zipComponents = idcZipDownloadComponents;
    public final Map<String, SkuDataForProtocol.DownloadComponent> idSystemContentZips = idcZipDownloadComponents;
    /** The metadata of the look that the template comes with. */
    public LookMetadata metadata;
    /** The background that the look's template names; empty or null when it has none. */
    public String backgroundGuid;
  }

  public static TemplateResult parseTemplate(String basePath, String fileName, YMKPrimitiveData.SourceType sourceType) {
    return parseTemplate(basePath, fileName, sourceType, null, null);
  }

  /**
   * Parses a template file into records; a parse that fails gives a result holding its error.
   */
  public static TemplateResult parseTemplate(String basePath, String fileName, YMKPrimitiveData.SourceType sourceType, LookMetadata lookMetadata, SkuMetadata sku) {
    final TemplateResult result = new TemplateResult();
    new TemplateParser(YMKDatabase.getReadableDatabase(), new Source(basePath, fileName, sourceType), result).parse(lookMetadata, sku);
    return result;
  }

  /**
   * A parsed template, or the error that stopped its parse.
   */
  public static final class TemplateResult {
    final TemplateBuilder builder;
    Throwable error;

    public TemplateResult() {
      this(new TemplateBuilder());
    }

    public TemplateResult(TemplateBuilder builder) {
      this.builder = builder;
    }

    public TemplateBuilder getData() {
      return builder;
    }

    public Map<String, DownloadComponent> getComponents() {
      return builder.downloadComponents;
    }

    public Throwable getError() {
      return error;
    }

    public List<LookType> getLookTypes() {
      return builder.lookTypes;
    }

    public List<LookType> getLooks() {
      return builder.lookTypes;
    }

    public List<PatternEntry> getPatterns() {
      return builder.patternEntries;
    }
  }

  public static void saveTemplate(TemplateResult result) {
    saveResult(result);
  }

  public static void insertTemplate(TemplateResult result) {
    saveResult(result);
  }

  /**
   * Writes the records of a parse in the database, in one transaction. A palette, pattern or
   * texture already stored under the same GUID is replaced.
   */
  public static void saveResult(TemplateResult result) {
    final TemplateBuilder data = result.builder;
    final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
    db.beginTransaction();
    try {
      final List<ColorInfo> colors = new ArrayList<>(data.colorInfos);
      for (List<ColorInfo> effectColors : data.colorInfosBySet.values()) {
        colors.addAll(effectColors);
      }
      final Set<String> colorSets = new LinkedHashSet<>();
      for (ColorInfo color : colors) {
        colorSets.add(color.getSetGUID());
      }
      for (String setGuid : colorSets) {
        ColorTable.deleteColorSet(db, setGuid);
      }
      for (ColorInfo color : colors) {
        ColorTable.insertColor(db, color);
      }
      for (ColorSetRecord palette : data.colorSetRecords) {
        final List<ShapeInfo> shapes = new ArrayList<>();
        for (ShapeInfo shape : data.shapeInfos) {
          if (palette.getId().equals(shape.getPaletteGuid())) {
            shapes.add(shape);
          }
        }
        PaletteDao.insert(db, palette, shapes);
      }
      for (PatternEntry pattern : data.patternEntries) {
        final List<PatternPaletteInfo> palettes = data.patternInfos.get(pattern.getGuid());
        PatternInfoDao.insertPattern(db, pattern, palettes != null ? palettes : Collections.<PatternPaletteInfo>emptyList());
      }
      for (List<PatternPaletteInfo> infos : data.skuPatterns.values()) {
        for (PatternPaletteInfo info : infos) {
          if (!PatternDao.findPatternPaletteInfo(db, info.getPaletteGuid(), info.getPatternGuid()).isPresent()) {
            PatternDao.insertPaletteInfo(db, info);
          }
        }
      }
      for (MaskInfo mask : data.maskInfos) {
        MaskDao.insert(db, mask);
      }
      for (PaletteStyle style : data.paletteStyles) {
        db.delete("PaletteStyle", "PaletteGUID=? AND StyleGUID=?", new String[]{style.paletteGuid, style.styleGuid});
        final ContentValues values = new ContentValues();
        values.put("PaletteGUID", style.paletteGuid);
        values.put("StyleGUID", style.styleGuid);
        values.put("InnerRatio", style.innerRatio);
        values.put("FeatherStrength", style.featherStrength);
        values.put("Strength", style.strength);
        db.insert("PaletteStyle", null, values);
      }
      for (TattooMaskInfo mask : data.tattooMaskInfos) {
        TattooMaskDao.insert(db, mask);
      }
      final List<String> texturedPalettes = new ArrayList<>();
      for (TextureInfo texture : data.textureInfos) {
        texturedPalettes.add(texture.getPaletteId());
      }
      TextureInfoDao.deleteByPaletteIds(db, texturedPalettes);
      for (TextureInfo texture : data.textureInfos) {
        TextureInfoDao.insertInfo(db, texture);
      }
      for (TemplateEntry texture : data.textures) {
        TextureDao.save(db, texture);
      }
      for (LookType lookType : data.lookTypes) {
        LookDao.updateLookType(db, lookType);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * The downloaded look lookId (the look that has a usage row): the template in its folder read
   * again into effects, with the colors that the template gives each effect. Null when the look
   * isn't downloaded.
   */
  public static YMKPrimitiveData.Look getLook(String lookId) {
    final Optional<IdUsageDao.Row> row = IdUsageDao.getById(YMKDatabase.getReadableDatabase(), lookId);
    if (!row.isPresent() || !fileExists(IO.makeDirPrefix(row.get().getFolderPath()) + "makeup_template.xml")) {
      return null;
    }
    final TemplateResult result = parseTemplate(IO.makeDirPrefix(row.get().getFolderPath()), "makeup_template.xml", YMKPrimitiveData.SourceType.DOWNLOAD);
    if (result.getError() != null || result.getLookTypes().isEmpty()) {
      return null;
    }
    final TemplateBuilder data = result.builder;
    final List<ColorInfo> templateColors = new ArrayList<>(data.colorInfos);
    for (List<ColorInfo> effectColors : data.colorInfosBySet.values()) {
      templateColors.addAll(effectColors);
    }
    final List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
    for (EffectInfo info : data.effectInfos) {
      final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
      for (ColorInfo color : templateColors) {
        if (color.getSetGUID().equals(info.getColorSetID())) {
          colors.add(toMakeupColor(color));
        }
      }
      final EffectInfo.Extras extras = EffectInfo.Extras.fromJSON(info.getExtrasJSON());
      effects.add(new YMKPrimitiveData.Effect(info.getId(), BeautyMode.valueOfSkuFeatureType(info.getEffectType()),
          info.getPatternID(), extras.getPaletteID(), colors, 0, 0, extras));
    }
    final LookType look = result.getLookTypes().get(0);
    return new YMKPrimitiveData.Look(look.getGuid(), look.getVersion(), YMKPrimitiveData.SourceType.DOWNLOAD, effects,
        (row.get().getType() == IdUsageDao.Type.NAIL_LOOK ? LookType.LookCategory.NAIL
            : row.get().getType() == IdUsageDao.Type.JEWELRY_LOOK ? LookType.LookCategory.JEWELRY : LookType.LookCategory.MAKEUP).typeName,
        new LocalizedString(look.getName()), new LocalizedString(look.getDescription()), look.getThumbnailPath());
  }

  /**
   * The palette stored under paletteGuid, with its colors; null when there is none.
   */
  public static YMKPrimitiveData.Palette getPalette(String paletteGuid) {
    if (TextUtils.isEmpty(paletteGuid)) {
      return null;
    }
    final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
    final ColorSetRecord record = PaletteDao.find(db, paletteGuid);
    if (record == null) {
      return null;
    }
    final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
    for (ColorInfo color : ColorTable.query(db, record.getSetGuid())) {
      colors.add(toMakeupColor(color));
    }
    return new YMKPrimitiveData.Palette(paletteGuid, record.getSkuGuid(), sourceTypeOf(record.getSource()), colors,
        record.getFinish());
  }

  /**
   * A stored color: its hex color, its intensity (the default when the template gives none) and
   * its color set.
   */
  private static YMKPrimitiveData.MakeupColor toMakeupColor(ColorInfo color) {
    final int intensity = TemplateConsts.atoi(color.getIntensity(), -1);
    final YMKPrimitiveData.MakeupColor unset = new YMKPrimitiveData.MakeupColor(parseColor(color.getColor()));
    return new YMKPrimitiveData.MakeupColor(unset.getColor(), intensity < 0 ? unset.getIntensity() : intensity,
        color.getSetGUID(), unset.getLevelMax(), unset.getLevelDefault(), unset.isShimmer(),
        unset.getShimmerIntensity(), unset.getEngineColor(), unset.getShineIntensity(), null,
        unset.getGlowIntensity(), unset.getCoverageIntensity(), unset.getSkinSmoothIntensity(),
        unset.getShimmerDensity(), unset.getShimmerGranularity(), unset.getMetallicIntensity(),
        unset.getShimmerColor(), unset.getColorIntensity(), unset.getGloss(), unset.getTransparency(),
        unset.getTextureName());
  }

  private static YMKPrimitiveData.SourceType sourceTypeOf(String name) {
    for (YMKPrimitiveData.SourceType type : YMKPrimitiveData.SourceType.values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return YMKPrimitiveData.SourceType.DEFAULT;
  }

  /**
   * The palette stored under guid, else the first palette of the SKU (item) guid; null when
   * there is neither.
   */
  public static YMKPrimitiveData.Palette findPalette(String guid) {
    final YMKPrimitiveData.Palette palette = getPalette(guid);
    if (palette != null || TextUtils.isEmpty(guid)) {
      return palette;
    }
    final List<String> ids = PaletteDao.getIdsBySkuIds(YMKDatabase.getReadableDatabase(), Collections.singletonList(guid));
    return ids.isEmpty() ? null : getPalette(ids.get(0));
  }

  /**
   * The hex colors of a SKU item's palette (the palette's GUID is the item's), in color order.
   */
  public static List<String> getColorsBySkuGuid(String skuGuid) {
    final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
    final List<String> colors = new ArrayList<>();
    final ColorSetRecord palette = PaletteDao.find(db, skuGuid);
    if (palette != null) {
      for (ColorInfo color : ColorTable.query(db, palette.getSetGuid())) {
        colors.add(color.getColor());
      }
    }
    return colors;
  }

  private static PatternPaletteInfo findPatternPalette(String patternGuid, String paletteGuid) {
    return PatternDao.findPatternPaletteInfo(YMKDatabase.getReadableDatabase(), paletteGuid, patternGuid).orNull();
  }

  /**
   * The color intensities that a pattern gives a palette; none when the pair is not stored.
   */
  public static List<Integer> getIntensities(String patternGuid, String paletteGuid) {
    final PatternPaletteInfo info = findPatternPalette(patternGuid, paletteGuid);
    return info == null ? Collections.<Integer>emptyList() : info.getColorIntensityList();
  }

  /**
   * The hidden (secondary) intensity of a pattern and palette; -1 when not stored.
   */
  public static int getSecondaryIntensity(String patternGuid, String paletteGuid) {
    final PatternPaletteInfo info = findPatternPalette(patternGuid, paletteGuid);
    return info == null ? -1 : TemplateConsts.atoi(info.getHiddenIntensity(), -1);
  }

  /**
   * The radius of a pattern and palette; -1 when not stored.
   */
  public static int getRadiusIntensity(String patternGuid, String paletteGuid) {
    final PatternPaletteInfo info = findPatternPalette(patternGuid, paletteGuid);
    return info == null ? -1 : TemplateConsts.atoi(info.getRadius(), -1);
  }

  public static PatternPaletteInfo.PatternPaletteExtra getPatternPaletteExtra(String patternGuid, String paletteGuid) {
    return PatternDao.getExtra(YMKDatabase.getReadableDatabase(), patternGuid, paletteGuid);
  }

  public static YMKPrimitiveData.Pattern getPatternById(String patternGuid) {
    return getPattern(patternGuid);
  }

  public static List<YMKPrimitiveData.Mask> getPatternMasks(String patternGuid) {
    return getMasks(patternGuid);
  }

  /**
   * The pattern stored under patternGuid; null when there is none.
   */
  public static YMKPrimitiveData.Pattern getPattern(String patternGuid) {
    if (TextUtils.isEmpty(patternGuid)) {
      return null;
    }
    final PatternEntry entry = PatternInfoDao.getById(YMKDatabase.getReadableDatabase(), patternGuid);
    if (entry == null) {
      return null;
    }
    final PatternEntry.Extra extra = entry.getExtra();
    return new YMKPrimitiveData.Pattern(patternGuid,
        YMKPrimitiveData.TextureSupportedMode.fromName(entry.getTextureSupportedMode()),
        isTrueFlag(extra.getString("face_art_layer2")) ? YMKPrimitiveData.FaceArtLayer2.YES : YMKPrimitiveData.FaceArtLayer2.NO,
        YMKPrimitiveData.HairDyePatternType.NONE,
        TemplateConsts.atof(extra.getString("ombre_line_offset"), -2),
        TemplateConsts.atof(extra.getString("ombre_range"), -1),
        TemplateConsts.atoi(extra.getString("width_enlarge")),
        TemplateConsts.atoi(extra.getString("upper_enlarge")),
        TemplateConsts.atoi(extra.getString("lower_enlarge")),
        new LocalizedString(entry.getName()), entry.getThumbnailPath(), entry.getSkuGuid(), extra::getString);
  }

  /**
   * The masks of the pattern stored under patternGuid, in mask order; none when there is none.
   */
  public static List<YMKPrimitiveData.Mask> getMasks(String patternGuid) {
    if (TextUtils.isEmpty(patternGuid)) {
      return Collections.emptyList();
    }
    final List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
    for (MaskInfo mask : MaskDao.getByPatternId(YMKDatabase.getReadableDatabase(), patternGuid)) {
      JSONObject extra;
      try {
        extra = new JSONObject(TextUtils.isEmpty(mask.getExtra()) ? "{}" : mask.getExtra());
      } catch (JSONException e) {
        extra = new JSONObject();
      }
      masks.add(new YMKPrimitiveData.Mask(first(mask.getMaskLutPaths()),
          valueOf(YMKPrimitiveData.Mask.Position.class, extra.optString("position"), YMKPrimitiveData.Mask.Position.NONE),
          valueOf(YMKPrimitiveData.Mask.EyeShadowSide.class, extra.optString("eyeshadowside"), YMKPrimitiveData.Mask.EyeShadowSide.BOTH),
          toPoint(extra.optString("modelanchorlefttop")),
          extra.optString("object_distance_ratio"), extra.optString("object_distance_ratio_back"),
          extra.optString("object_distance_ratio_palm"), isTrueFlag(extra.optString("is_rigid_body")),
          isTrueFlag(extra.optString("adaptive_rotate")), first(mask.getShadeLutPaths()),
          extra.optString("left_obb_path"), extra.optString("right_obb_path"), first(mask.getPatternThumbnails()),
          first(TemplatePaths.toStringList(extra.optJSONArray("shapesrc3d"))), extra.optString("feathersrc3d")));
    }
    return masks;
  }

  /** The first of paths; "" when there is none. */
  private static String first(List<String> paths) {
    return paths.isEmpty() ? "" : paths.get(0);
  }

  private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E defaultValue) {
    for (E value : type.getEnumConstants()) {
      if (value.name().equalsIgnoreCase(name.trim())) {
        return value;
      }
    }
    return defaultValue;
  }

  /** A template point "x,y"; (0, 0) when empty or malformed. */
  private static Point toPoint(String text) {
    final String[] xy = text.split(",");
    if (xy.length == 2) {
      try {
        return new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
      } catch (NumberFormatException e) {
        return new Point();
      }
    }
    return new Point();
  }

  public static boolean fileExists(String path) {
    return !TextUtils.isEmpty(path) && new File(path).exists();
  }

  public static String generateGuid() {
    return UUID.randomUUID().toString();
  }

  public static String generateId() {
    return generateGuid();
  }

  public static String newColorId() {
    return generateGuid();
  }

  /**
   * A template color as the database keeps it: hex digits in upper case, without "#".
   */
  public static String normalizeColor(String color) {
    if (TextUtils.isEmpty(color)) {
      return "";
    }
    final String hex = color.trim();
    return (hex.startsWith("#") ? hex.substring(1) : hex).toUpperCase(Locale.US);
  }

  public static String normalize(String color) {
    return normalizeColor(color);
  }

  public static String formatColor(String color) {
    return normalizeColor(color);
  }

  /**
   * The color of a hex text ("FF8800", "#FF8800" or with alpha "80FF8800"); opaque when it has no
   * alpha. Throws IllegalArgumentException for other text.
   */
  public static int parseColor(String color) {
    return Color.parseColor("#" + normalizeColor(color));
  }

  /**
   * The lipstick style of a palette (the first that its template gives), or null when it has none.
   * A style named for the upper and lower lip shares the lips that way; any other colors them whole.
   */
  public static YMKPrimitiveData.LipstickStyle getLipstickStyle(String paletteGuid) {
    if (TextUtils.isEmpty(paletteGuid)) {
      return null;
    }
    try (Cursor cursor = YMKDatabase.getReadableDatabase().rawQuery(
        "SELECT StyleGUID, InnerRatio, FeatherStrength FROM PaletteStyle WHERE PaletteGUID=? ORDER BY rowid LIMIT 1", new String[]{paletteGuid})) {
      if (!cursor.moveToFirst()) {
        return null;
      }
      final String guid = cursor.getString(0);
      final String name = guid == null ? "" : guid.toLowerCase(Locale.US);
      return new YMKPrimitiveData.LipstickStyle(guid, name.contains("upper") && name.contains("lower")
          ? YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER : YMKPrimitiveData.LipstickStyle.Style.FULL,
          cursor.getInt(1), cursor.getInt(2));
    }
  }

  /**
   * "1" and "true" (in any case) are true.
   */
  public static boolean isTrueFlag(String flag) {
    return flag != null && ("1".equals(flag.trim()) || "true".equalsIgnoreCase(flag.trim()));
  }

  public static boolean parseBoolean(String flag) {
    return isTrueFlag(flag);
  }

  /**
   * Whether the node at index (if there is one) holds a true flag.
   */
  public static boolean isShimmer(NodeList nodes, int index) {
    return nodes != null && index < nodes.getLength() && isTrueFlag(nodes.item(index).getTextContent());
  }

  public static float parseFloat(String value, float defaultValue) {
    if (TextUtils.isEmpty(value)) {
      return defaultValue;
    }
    try {
      return Float.parseFloat(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static float parseFloatOrDefault(String value, int defaultValue) {
    return parseFloat(value, defaultValue);
  }
}
