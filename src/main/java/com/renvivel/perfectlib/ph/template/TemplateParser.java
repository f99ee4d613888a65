/*
 * Reads one makeup template XML file through the DOM parser and turns it into records added to the
 * builder held by the given TemplateResult: looks, look types, effects, color sets, color infos,
 * pattern entries, masks, shapes, styles, textures, localizations and download components. parse()
 * runs the steps in a fixed order. First come the feature sections (patterns, colors, palettes,
 * styles, textures, shapes), then the presets and their effects, then resolveReferences, and the
 * Translation tables last. The order matters because effect parsing looks up color set records,
 * palette color infos and texture infos collected by the earlier steps. resolveReferences then
 * scans everything both steps produced to register items that must be downloaded. Any throwable
 * ends the run and is stored in result.error; records added before the failure stay in the
 * builder.
 */
package com.renvivel.perfectlib.ph.template;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.database.ymk.color.ColorTable;
import com.renvivel.perfectlib.ph.database.ymk.localization.Localization;
import com.renvivel.perfectlib.ph.database.ymk.look.Look;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteStyle;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfo;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.database.ymk.style.StyleRecord;
import com.renvivel.perfectlib.ph.database.ymk.tattooMask.TattooMaskInfo;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser.Finish;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser.TextureEntry;
import com.renvivel.perfectlib.ymk.Globals;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a makeup template XML file into the records of a template builder.
 * <p/>
 * Paths in the template are relative to the root directory of the content.
 */
public final class TemplateParser {
    /**
     * Tag for every log line written here, including the wtf entry that parse writes when the
     * whole run fails.
     */
    private static final String LOG_TAG = "TemplateParser";

    /**
     * TemplateParser
     *
     * @param sqliteDb       sqlite database
     * @param templateSource source of template
     * @param result         result receiving the parsed records
     */
    TemplateParser(SQLiteDatabase sqliteDb, TemplateUtils.Source templateSource, TemplateUtils.TemplateResult result) {
        // The database passed in is used only by hasPalette. Other lookups in this class
        // (getEngineColor, the blush texture lookup) open YMKDatabase's readable database
        // themselves.
        database = sqliteDb;
        this.result = result;
        // data is the same object as result.builder. Records added through data are therefore what
        // findColor, findLook, getEngineColor and resolveReferences see when they read
        // result.builder later in the same run.
        data = result.builder;
        basePath = templateSource.basePath;
        filePath = basePath + templateSource.fileName;
        sourceType = templateSource.sourceType;
    }

    /**
     * Shared output of every parse step; all methods append to its lists and maps, and several
     * steps read back what earlier steps wrote.
     */
    private final TemplateUtils.TemplateBuilder data;
    /**
     * Prefix joined to every relative path found in the template (thumbnails, masks, shapes,
     * textures) through withBasePath or direct concatenation.
     */
    private final String basePath;
    private final String filePath;
    /**
     * Stamped as a name string on every color, pattern and palette record. It also decides two
     * things: whether existing palettes are overwritten (SKU) and whether records are flagged as
     * downloaded (DOWNLOAD).
     */
    private final YMKPrimitiveData.SourceType sourceType;
    private final TemplateUtils.TemplateResult result;
    private final SQLiteDatabase database;

    /**
     * Parse all contents of the tree rooted at the given makeup Xml file tree.
     */
    protected final void parse() {
        // Runs the full parse without look metadata or SKU metadata. Without look metadata,
        // parseLooks files every look under the MAKEUP category. Without SKU metadata, a file that
        // has no makeup root fails when the single-pattern branch reads sku.type; that failure is
        // caught and stored in result.error.
        parse(null, null);
    }

    /**
     * Returns -1 when the list is null, the index is past its end, or the text is not a float.
     * Otherwise it parses the trimmed text as a float and truncates toward zero, so "37.9" gives
     * 37 and "-2.5" gives -2. Callers also use it for glow, density, granularity, metallic and
     * shimmer-color lists, all indexed by color position.
     */
    private static int getShimmerIntensity(NodeList nodeList, int index) {
        if (nodeList != null && index <= nodeList.getLength() - 1) {
            final float intensity;
            try {
                intensity = Float.parseFloat(nodeList.item(index).getTextContent().trim());
            } catch (Throwable e) {
                Log.e(LOG_TAG, "getShimmerIntensity() fail. " + "exception=" + e.getMessage(), e);
                return -1;
            }
            return (int) intensity;
        } else {
            return -1;
        }
    }

    /**
     * Handles the compact level_color form: the trimmed text must be exactly 12 characters. The
     * first two hex digits become the warp value, the next two the scale value, and the last six
     * the color. Example: "0A14FFAB12CD" gives warp 10, scale 20 and color "AB12CD".
     */
    private ColorInfo parseColorInfo(String colorSetGUID, int intensity, Node node, String category) {
        final Element e = (Element) node;
        final String snoopItemGUID;

        final String _colorx = e.getTextContent().trim();
        // Any other length produces a black placeholder: color "000000", extra data "{}" and an
        // empty SKU item guid. The guid attribute is not read in this case, so callers fall back
        // to the generated set guid.
        if (_colorx.length() != 12) {
            return new ColorInfo(colorSetGUID, category, "000000", String.valueOf(intensity), sourceType.name(), "{}", "", "");
        }

        snoopItemGUID = e.getAttribute("guid");
        // The color is upper-cased with the default locale. Characters 4 and 5 take no part in the
        // result.
        final String color = _colorx.substring(6).toUpperCase(Locale.getDefault());

        // Integer.parseInt with radix 16 throws NumberFormatException for non-hex characters.
        // Nothing here catches it, so it reaches the catch in parse and ends the run.
        final int warpINT = Integer.parseInt(_colorx.substring(0, 2), 16);
        final int scaleINT = Integer.parseInt(_colorx.substring(2, 4), 16);
        final String extraJSON = YMKPrimitiveData.MakeupColor.ExtraData.toJSON(warpINT, scaleINT, false, 0, "", 0, "", -1000, -1, -1000, -1, -1, 0, -1, -1, -1, -1, "").toString();

        return new ColorInfo(colorSetGUID, category, color, String.valueOf(intensity), sourceType.name(), extraJSON, snoopItemGUID, "");
    }

    /**
     * Static, so it takes the source type as a string instead of reading the field.
     * fallbackIntensity becomes the ColorInfo intensity. The remaining numeric arguments are only
     * serialized into the extra-data JSON, in the order the toJSON overload expects.
     */
    private static ColorInfo buildColorInfo(String colorSetGUID, Node node, int fallbackIntensity, boolean isShimmer, int shimmerIntensityIfShimmer,
                                            int shineIntensity, String category, String engineColor, String hairDyeModeString, int defaultGlowIntensity,
                                            int shimmerDensity, int shimmerGranularity, int metallicIntensity, int shiningColor, String innerText, String sourceTypeStr) {
        final Element e = (Element) node;

        final String snoopItemGUID = e.getAttribute("guid");
        // The engine color is normalized by ExtraData.formatEngineColorString before it goes into
        // the JSON. Callers may pass null or an empty string when no engine color is known.
        engineColor = YMKPrimitiveData.MakeupColor.ExtraData.formatEngineColorString(engineColor);
        String glowIntensity = e.getAttribute("glow_intensity");
        // A glow_intensity attribute on the color element wins over the value passed in. For
        // example, with no attribute and defaultGlowIntensity 42, the JSON receives "42".
        glowIntensity = TextUtils.isEmpty(glowIntensity) ? String.valueOf(defaultGlowIntensity) : glowIntensity;
        // Coverage and skin-smooth values are passed through as raw attribute strings, which DOM
        // returns as "" when the attribute is absent.
        String coverageIntensity = e.getAttribute("coverage_intensity");
        String skinSmoothIntensity = e.getAttribute("skin_smooth_intensity");

        final String extraJSON = YMKPrimitiveData.MakeupColor.ExtraData.toJSON("", "", String.valueOf(isShimmer), String.valueOf(shimmerIntensityIfShimmer), engineColor,
                String.valueOf(shineIntensity), hairDyeModeString, glowIntensity, coverageIntensity, skinSmoothIntensity, String.valueOf(shimmerDensity),
                String.valueOf(shimmerGranularity), String.valueOf(metallicIntensity), String.valueOf(shiningColor), "", "", "", innerText).toString();

        // Unlike parseColorInfo, the whole trimmed text content goes through
        // TemplateUtils.formatColor, so no length check happens here.
        final String color = TemplateUtils.formatColor(e.getTextContent().trim());
        return new ColorInfo(colorSetGUID, category, color, String.valueOf(fallbackIntensity), sourceTypeStr, extraJSON, snoopItemGUID, "");
    }

    /**
     * Templates older than version 5 get their "thumb/" path segments rewritten to
     * "thumb_android/". For example, "thumb/a.png" at version 4 becomes "thumb_android/a.png",
     * while at version 5 it is returned unchanged. Null input and null version pass through
     * untouched.
     */
    private static String toAndroidThumbnail(String thumbnailAttribute, Float parsedVersion) {
        if (thumbnailAttribute == null || parsedVersion == null) {
            return thumbnailAttribute;
        }
        if (parsedVersion >= 5f) {
            return thumbnailAttribute;
        }
        // String.replace rewrites every occurrence, not just the first one.
        return thumbnailAttribute.replace("thumb/", "thumb_android/");
    }

    /**
     * Only "wig" effects get a fallback engine color. All other categories return "" at once.
     */
    private String getEngineColor(String paletteGuid, String category, int colorIndex) {
        if (!"wig".equals(category)) {
            return "";
        }
        List<ColorInfo> colorInfos = Collections.emptyList();
        // The palette guid is first matched against color set records already parsed in this run.
        // The infos collected are those in paletteColorInfos whose set guid equals that record's
        // set guid, so their order follows the template order.
        final ColorSetRecord colorSetRecord = findColor(paletteGuid);
        if (colorSetRecord != null) {// single color
            final String colorSetGUID = colorSetRecord.getSetGuid();
            colorInfos = new ArrayList<>();
            for (ColorInfo colorInfoInRecord : result.builder.paletteColorInfos) {
                if (colorInfoInRecord.getSetGUID().equals(colorSetGUID)) {
                    colorInfos.add(colorInfoInRecord);
                }
            }
        } else {// palette
            // When this run has no such record, the palette is looked up in the database and its
            // colors are read from the color table by set guid.
            final ColorSetRecord paletteRecord = PaletteDao.find(YMKDatabase.getReadableDatabase(), paletteGuid);
            if (paletteRecord != null) {
                colorInfos = ColorTable.query(YMKDatabase.getReadableDatabase(), paletteRecord.getSetGuid());
            }
        }
        // An index past the list end gives a null colorInfo. new JSONObject("") then throws, which
        // is caught and turned into "". A present info whose extra data lacks the key yields ""
        // through optString.
        ColorInfo colorInfo = colorInfos.size() > colorIndex ? colorInfos.get(colorIndex) : null;
        try {
            return new JSONObject(colorInfo != null ? colorInfo.getExtraData() : "").optString("engine_color");
        } catch (Throwable e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Returns a map containing the text of every locale below the given node.
     *
     * @param node target field of parent node
     * @return all localized strings extracted
     */
    private static Map<TemplateConsts.LocaleEnum, String> getLocaleNames(Node node) {
        // Every locale in the enum gets an entry, "" when the node has no element of that name.
        // The EnumMap keeps enum order, so callers iterate locales in declaration order.
        final TemplateConsts.LocaleEnum[] allLocales = TemplateConsts.LocaleEnum.values();
        final Map<TemplateConsts.LocaleEnum, String> localizations = new EnumMap<>(TemplateConsts.LocaleEnum.class);

        final Element element = (Element) node;
        for (TemplateConsts.LocaleEnum localeEnum : allLocales) {
            // getElementsByTagName searches all descendants, and only the first match per locale
            // is used.
            final NodeList nodeList = element.getElementsByTagName(localeEnum.name());
            final String value = nodeList.getLength() > 0 ? nodeList.item(0).getTextContent().trim() : "";
            localizations.put(localeEnum, value);
        }

        return localizations;
    }

    /**
     * Extracts all looks (presets) of the makeup template together with their effects.
     */
    private void parseLooks(LookMetadata lookMetadata, NodeList items, float version) {
        // Each preset element becomes one LookType record, plus one Look per look_category child
        // and one or more effects per effect element.
        for (int i = 0; i < items.getLength(); ++i) {
            final Element e = (Element) items.item(i);
            final NodeList effectNodes = e.getElementsByTagName("effect");
            final NodeList nameNodes = e.getElementsByTagName("name");
            final NodeList categoryNodes = e.getElementsByTagName("look_category");
            final NodeList descriptionNodes = e.getElementsByTagName("description");
            final String lookGUID = e.getAttribute("guid");
            // The thumbnail is converted for the template version before the base path is added
            // further down.
            final String lookThumbnail = toAndroidThumbnail(e.getAttribute("thumbnail"), version);
            final String lookPreviewImage = e.getAttribute("preview_image");
            final String supportedMode = e.getAttribute("supported_mode");
            final String lookType = e.getAttribute("look_type");

            // Name JSON holds only the locales with non-empty text, while description JSON carries
            // every locale, "" for missing ones.
            final String lookNameJSON = extractLookName(nameNodes).toString();
            final String descriptionJSON = extractDescription(descriptionNodes).toString();

            for (int j = 0; j < categoryNodes.getLength(); ++j) {
                // For each category node, one Localization is added per locale. Each is keyed by
                // the default-locale text, so a lookup by the default category name can find every
                // translation, including the default locale's own entry.
                final Map<TemplateConsts.LocaleEnum, String> localizationsOfLook = getLocaleNames(categoryNodes.item(j));

                for (TemplateConsts.LocaleEnum localeEnum : localizationsOfLook.keySet()) {
                    final Localization localization =
                            new Localization(localeEnum.name(), localizationsOfLook.get(TemplateConsts.LocaleEnum.def), localizationsOfLook.get(localeEnum));
                    data.localizations.add(localization);
                }
                // The Look record stores the default-locale category name. A preset with two
                // look_category elements therefore yields two Look rows with the same look guid.
                final Look looksRecord =
                        new Look(lookGUID, lookType, localizationsOfLook.get(TemplateConsts.LocaleEnum.def), null, null, null, null);

                data.looks.add(looksRecord);
            }
            // The effect index k is passed on as the filter order, so effects keep their template
            // order within the look.
            for (int k = 0; k < effectNodes.getLength(); ++k) {
                final Element effect = (Element) effectNodes.item(k);
                final NodeList pattern = effect.getElementsByTagName("patterns");
                // With a patterns block, the same effect element is parsed once for every palette
                // of every pattern. Each call creates its own effect record and adds one (mask
                // index, pattern palette info) pair to that pattern's list. mergePatterns then
                // receives one list per pattern.
                if (pattern.getLength() > 0) {

                    final NodeList patternNodes = ((Element) pattern.item(0)).getElementsByTagName("pattern");
                    List<List<Pair<Integer, PatternPaletteInfo>>> patternsOrPair = new ArrayList<>();
                    for (int x = 0; x < patternNodes.getLength(); ++x) {
                        final Element patternElement = (Element) patternNodes.item(x);
                        // Each pattern element must contain a palettes element. Otherwise item(0)
                        // is null, the cast call throws, and the whole parse ends through the
                        // catch in parse.
                        final NodeList paletteNodes = ((Element) patternElement.getElementsByTagName("palettes").item(0)).getElementsByTagName("palette");
                        ArrayList<Pair<Integer, PatternPaletteInfo>> patterns = new ArrayList<>();
                        patternsOrPair.add(patterns);
                        for (int n = 0; n < paletteNodes.getLength(); ++n) {
                            final Element paletteElement = (Element) paletteNodes.item(n);
                            parseEffect(effect, lookGUID, version, k, patternElement, paletteElement, patterns);
                        }
                    }
                    mergePatterns(data, patternsOrPair);
                } else {
                    // Without a patterns block, pattern and palette guids come from the effect's
                    // own pattern_guid and palette_guid text. No pattern pair is collected in that
                    // case.
                    parseEffect(effect, lookGUID, version, k, null, null, null);
                }
            }
            // User-made looks are always editable in every mode. Other looks take their edit mode
            // from the supported_mode attribute.
            final TemplateCodec.EditMode editModeForLook =
                    TemplateCodec.LookType.of(lookType) == TemplateCodec.LookType.USERMADE ? TemplateCodec.EditMode.ALL : TemplateCodec.EditMode.of(supportedMode);
            final boolean isSourceFromDownload = sourceType == YMKPrimitiveData.SourceType.DOWNLOAD;
            // The float version is truncated to an int for the look type, so 4.5 would be stored
            // as 4.
            final LookType lookTypesRecord = new LookType.Builder(lookGUID)
                    .setVersion((int) version)
                    .setName(lookNameJSON)
                    .setDescription(descriptionJSON)
                    .setThumbnail(withBasePath(lookThumbnail))
                    .setPreviewImage(withBasePath(lookPreviewImage))
                    .setSource(sourceType.name())
                    .setSupportedMode(editModeForLook.name())
                    .setDownloaded(isSourceFromDownload)
                    .setExtraInfo("")
                    .setCategory((lookMetadata != null ? lookMetadata.getLookCategory() : LookType.LookCategory.MAKEUP).value)
                    .build();
            data.lookTypes.add(lookTypesRecord);
        }
    }

    /**
     * Takes only the last pair of each pattern's list. If there are at least two lists, none
     * empty, and all those last entries share one palette guid and one pattern guid, they collapse
     * into a single record. Otherwise each last entry is stored as it is. Earlier entries in a
     * list are not stored by this method.
     */
    public static void mergePatterns(TemplateUtils.TemplateBuilder builder, List<List<Pair<Integer, PatternPaletteInfo>>> pairpattern) {

        List<Pair<Integer, PatternPaletteInfo>> patterns = new ArrayList<>();
        boolean mergable = true;
        for (List<Pair<Integer, PatternPaletteInfo>> pairs : pairpattern) {
            // One empty list marks the group as not mergeable, but the last entries of the
            // non-empty lists are still collected and later stored one by one.
            if (pairs.isEmpty()) {
                mergable = false;
            } else {
                final Pair<Integer, PatternPaletteInfo> lastPattern = pairs.get(pairs.size() - 1);
                patterns.add(lastPattern);
            }
        }
        // A single pattern, or none, skips merging: its last entry, if any, is added unchanged by
        // the else branch below.
        if (patterns.size() > 1) {
            Iterator<Pair<Integer, PatternPaletteInfo>> iterator = patterns.iterator();
            if (mergable && iterator.hasNext()) {
                final PatternPaletteInfo first = iterator.next().second;
                while (iterator.hasNext()) {
                    Pair<Integer, PatternPaletteInfo> pair = iterator.next();
                    // Comparison runs against the first collected entry only. A difference in
                    // either guid in any later entry cancels the merge.
                    if (!(first.getPaletteGuid().equals(pair.second.getPaletteGuid())
                            && first.getPatternGuid().equals(pair.second.getPatternGuid()))) {
                        mergable = false;
                        break;
                    }
                }
            } else {
                mergable = false;
            }
        } else {
            mergable = false;
        }
        if (mergable) {
            // Entries are ordered by mask index (the pair's first value). Example: last entries
            // (2, index "3"), (0, index "1") and (1, index "5") sort to 0, 1, 2 and give the
            // joined index string "1, 5, 3".
            Collections.sort(patterns, (o1, o2) -> o1.first - o2.first);
            StringBuilder colorIndexStrBuilder = new StringBuilder();
            for (Pair<Integer, PatternPaletteInfo> pairpattern1 :
                    patterns) {
                colorIndexStrBuilder.append(pairpattern1.second.getPaletteColorIndex());
                colorIndexStrBuilder.append(", ");
            }
            // Drops the trailing ", " added after the last index. The builder is never empty here
            // because merging requires at least two entries.
            colorIndexStrBuilder.setLength(colorIndexStrBuilder.length() - 2);
            Pair<Integer, PatternPaletteInfo> pairPattern = patterns.get(0);
            final PatternPaletteInfo pair = pairPattern.second;
            // Apart from the joined color indices, every field of the merged record is copied from
            // the entry with the lowest mask index.
            final PatternPaletteInfo newPattern = new PatternPaletteInfo(
                    pair.getPatternGuid(), pair.getPaletteGuid(), colorIndexStrBuilder.toString(),
                    pair.getSource(), pair.getColorCount(), pair.getColorIntensities(),
                    pair.getRadius(), pair.getHiddenIntensity(), pair.getExtra());
            // Records are grouped by pattern guid. A missing group list is created on first use,
            // so merged and unmerged records share the same map shape.
            List<PatternPaletteInfo> patternInfos = builder.patternInfos.get(pair.getPatternGuid());
            if (patternInfos == null) {
                patternInfos = new ArrayList<>();
                builder.patternInfos.put(pair.getPatternGuid(), patternInfos);
            }
            patternInfos.add(newPattern);
        } else {
            for (Pair<Integer, PatternPaletteInfo> pair : patterns) {
                List<PatternPaletteInfo> patternInfos = builder.patternInfos.get(pair.second.getPatternGuid());
                if (patternInfos == null) {
                    patternInfos = new ArrayList<>();
                    builder.patternInfos.put(pair.second.getPatternGuid(), patternInfos);
                }
                patternInfos.add(pair.second);
            }
        }
    }

    /**
     * @param patternGUID guid of the component to download
     * @param category    category of item
     */
    private void addCategory(String patternGUID, String category) {
        // Registers a component to download, keyed by its guid. A second call with the same guid
        // replaces the earlier entry with one built from the newer category. Empty guids are
        // ignored.
        if (!TextUtils.isEmpty(patternGUID)) {
            data.downloadComponents.put(patternGUID, new TemplateUtils.DownloadComponent(patternGUID, TemplateUtils.DownloadComponent.ComponentType.ID_SYSTEM, TemplateConsts.convertCategoryToBeautyMode(category), sourceType));
        }
    }

    /**
     * Parses the child nodes (patterns, colors, palettes, styles, textures, shapes) of one feature element
     * and inserts them into the corresponding tables.
     */
    private void parseChildNodes(String presetGUID, Element rootElement, float makeupVersion) throws JSONException {
        // getChildNodes returns only direct children, text nodes included. Those nodes have names
        // such as "#text" that match no branch and are skipped. Despite its name, presetGUID
        // receives the feature tag name from parse and is used as the item category in every
        // branch.
        final NodeList allPattern = rootElement.getChildNodes();

        for (int i = 0; i < allPattern.getLength(); ++i) {
            final Node keyNode = allPattern.item(i);
            if (keyNode.getNodeName().equals("patterns")) {
                // Every pattern element below the patterns node is parsed as one pattern entry
                // with its masks and palettes.
                final NodeList items = ((Element) keyNode).getElementsByTagName("pattern");

                for (int j = 0; j < items.getLength(); ++j) {
                    final Element e = (Element) items.item(j);
                    //parse a whole pattern
                    parsePattern(presetGUID, e, makeupVersion);
                }
            } else if (keyNode.getNodeName().equals("colors")) {
                //for single colors
                final Element keyElement = (Element) keyNode;
                // Engine colors are searched in the whole feature element, not only inside the
                // colors node. Only the first engine_colors block is used, and its entries are
                // matched to colors by position.
                final NodeList engineColorNodes = rootElement.getElementsByTagName("engine_colors");
                List<String> engineColorStrings = null;
                if (engineColorNodes.getLength() > 0) {
                    engineColorStrings = new ArrayList<>();
                    final NodeList engineColors = ((Element) engineColorNodes.item(0)).getElementsByTagName("engine_color");
                    for (int i2 = 0; i2 < engineColors.getLength(); i2++) {
                        engineColorStrings.add(engineColors.item(i2).getTextContent().trim());
                    }
                }
                parseColors(presetGUID, keyElement, engineColorStrings, makeupVersion);
            } else if (keyNode.getNodeName().equals("palettes")) {
                parsePalettes(presetGUID, (Element) keyNode, makeupVersion);
            } else if (keyNode.getNodeName().equals("styles")) {
                parseStyles((Element) keyNode);
            } else if ("textures".equals(keyNode.getNodeName())) {
                parseTextures((Element) keyNode, makeupVersion);
            } else if ("shapes".equals(keyNode.getNodeName())) {
                // Shape attributes are read as raw strings. DOM returns "" for absent ones, which
                // withBasePath keeps as "".
                final NodeList items = ((Element) keyNode).getElementsByTagName("shape");
                for (int j = 0; j < items.getLength(); ++j) {
                    final Element e = (Element) items.item(j);
                    //parse a whole shape
                    final String shapeGuid = e.getAttribute("guid");
                    final String shapeThumbnail = e.getAttribute("thumbnail");
                    final String shapeMask = e.getAttribute("mask");
                    final String shapeShadow = e.getAttribute("shadow");
                    final String shapeHighlight = e.getAttribute("highlight");
                    final String lipShapeOmbre = e.getAttribute("lip_shape_ombre");
                    final String shapeZIPUrl = e.getAttribute("itemZIP");
                    final String heightIntensityAttr = e.getAttribute("height_intensity");
                    final String heightUpperIntensityAttr = e.getAttribute("height_upper_intensity");
                    final String heightLowerIntensityAttr = e.getAttribute("height_lower_intensity");
                    final String sizeIntensityAttr = e.getAttribute("size_intensity");
                    final String widthIntensityAttr = e.getAttribute("width_intensity");
                    final String mshapedIntensityAttr = e.getAttribute("mshaped_intensity");
                    final String lipShapeRoiStart = e.getAttribute("lip_shape_roi_start");

                    // The thumbnail gets the version conversion and base path but is not checked
                    // on disk. The mask, shadow, highlight and ombre files below are checked.
                    final String snoopShapeThumbnail = TextUtils.isEmpty(shapeThumbnail) ? "" : basePath + toAndroidThumbnail(shapeThumbnail, makeupVersion);
                    final String snoopShapeMask = withBasePath(shapeMask);
                    final String snoopShapeShadow = withBasePath(shapeShadow);
                    final String snoopShapeHighlight = withBasePath(shapeHighlight);
                    final String snoopLipShapeOmbre = withBasePath(lipShapeOmbre);

                    boolean isShapeDataOK = true;

                    // Each referenced shape file that is named but missing on disk drops the whole
                    // shape, so no LookRecord is added for it.
                    if (!TextUtils.isEmpty(shapeMask) && !TemplateUtils.fileExists(snoopShapeMask)) {
                        isShapeDataOK = false;
                    }

                    if (!TextUtils.isEmpty(shapeShadow) && !TemplateUtils.fileExists(snoopShapeShadow)) {
                        isShapeDataOK = false;
                    }

                    if (!TextUtils.isEmpty(shapeHighlight) && !TemplateUtils.fileExists(snoopShapeHighlight)) {
                        isShapeDataOK = false;
                    }

                    if (!TextUtils.isEmpty(lipShapeOmbre) && !TemplateUtils.fileExists(snoopLipShapeOmbre)) {
                        isShapeDataOK = false;
                    }

                    if (isShapeDataOK) {
                        // Intensity attributes are converted with TemplateConsts.atoi before being
                        // written as numbers into the shape JSON.
                        final int heightIntensity = TemplateConsts.atoi(heightIntensityAttr);
                        final int heightUpperIntensity = TemplateConsts.atoi(heightUpperIntensityAttr);
                        final int heightLowerIntensity = TemplateConsts.atoi(heightLowerIntensityAttr);
                        final int sizeIntensity = TemplateConsts.atoi(sizeIntensityAttr);
                        final int widthIntensity = TemplateConsts.atoi(widthIntensityAttr);
                        final int mshapedIntensity = TemplateConsts.atoi(mshapedIntensityAttr);

                        String shapeInfo = "";
                        try {
                            JSONObject shapeInfoJson = new JSONObject();
                            shapeInfoJson.put("attr_guid", shapeGuid);
                            shapeInfoJson.put("attr_thumbnail", snoopShapeThumbnail);
                            shapeInfoJson.put("attr_mask", snoopShapeMask);
                            shapeInfoJson.put("attr_shadow", snoopShapeShadow);
                            shapeInfoJson.put("attr_highlight", snoopShapeHighlight);
                            shapeInfoJson.put("attr_lip_shape_ombre", snoopLipShapeOmbre);

                            shapeInfoJson.put("attr_height_intensity", heightIntensity);
                            shapeInfoJson.put("attr_height_upper_intensity", heightUpperIntensity);
                            shapeInfoJson.put("attr_height_lower_intensity", heightLowerIntensity);

                            shapeInfoJson.put("attr_size_intensity", sizeIntensity);
                            shapeInfoJson.put("attr_width_intensity", widthIntensity);
                            shapeInfoJson.put("attr_mshaped_intensity", mshapedIntensity);

                            shapeInfoJson.put("attr_lip_shape_roi_start", lipShapeRoiStart != null ? lipShapeRoiStart : "");
                            shapeInfoJson.put("attr_itemZIP", !TextUtils.isEmpty(shapeZIPUrl) ? shapeZIPUrl : "");

                            shapeInfo = shapeInfoJson.toString();
                        } catch (Exception e1) {
                            Log.e(LOG_TAG, "parseShapes: JSON build failed", e1);
                        }
                        // Shapes are stored as LookRecord rows holding the guid, the thumbnail
                        // path and the JSON string.
                        final LookRecord lookRecord = new LookRecord(shapeGuid, snoopShapeThumbnail, shapeInfo);
                        data.shapes.add(lookRecord);
                    }
                }
            }
        }
    }

    /**
     * Parses colors that are independent of patterns.
     */
    private void parseColors(String itemType, Element rootElement, List<String> engineColorStrings, float makeupVersion) {
        // level_color is for single makeup color
        final NodeList colorNodes = rootElement.getElementsByTagName("color");
        // color and level_color are distinct tag names, so each list holds only its own kind. Both
        // lists include matches at any depth under the colors node.
        final NodeList levelColorNodes = rootElement.getElementsByTagName("level_color");

        for (int iC = 0; iC < colorNodes.getLength(); ++iC) {
            final Node node = colorNodes.item(iC);
            final Element e = (Element) node;
            final String skuGuid = e.getAttribute("sku_guid");
            // The sku_guid attribute is recorded even when it is empty, unlike parsePalettes and
            // parseEffect, which skip empty values.
            data.skuGuids.add(skuGuid);
            final String intensityString = e.getAttribute("intensity");
            final int intensity = TemplateConsts.atoi(intensityString);

            // Every single color gets its own generated set guid, so each one becomes a one-color
            // set.
            final String colorSetGUID = TemplateUtils.generateGuid();
            final ColorInfo colorInfo = buildColorInfo(colorSetGUID, node, intensity, false, -1, -1, itemType,
                    engineColorStrings != null && engineColorStrings.size() > iC ? engineColorStrings.get(iC) : null, null,
                    -1, -1, -1, -1, -1, null, sourceType.name());

            // The record id is the color's guid attribute when present, otherwise the generated
            // set guid. That id keys skuPatterns and is what effects later match through hasColor.
            final String itemGUID = !TextUtils.isEmpty(colorInfo.getSkuItemGUID()) ? colorInfo.getSkuItemGUID() : colorInfo.getSetGUID();
            // Color infos of this loop are added before any category or palette check, so they
            // exist even when no color set record is created.
            data.colorInfos.add(colorInfo);
            data.skuPatterns.put(itemGUID, new ArrayList<>());
            //check downloadable sku
            if (itemType.equals("eye_shadow") || itemType.equals("lipstick") || itemType.equals("face_contour_pattern")) {
                continue;
            }
            if (itemType.equals("hair_dye")) {
                continue;
            }

            final int colorCount = 1;
            final ColorSetRecord record = new ColorSetRecord(
                    itemGUID,
                    colorInfo.getSetGUID(),
                    colorCount,
                    "",
                    "",
                    sourceType.name(),
                    makeupVersion,
                    sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                    skuGuid,
                    itemType,
                    e.getAttribute("color_number"),
                    "",
                    GsonHelper.GSON_NO_EMPTY_STRING.toJson(new Finish.FinishBuilder().build()));
            // A palette already in the database is not added again unless the source is SKU, which
            // always replaces it. Only when the record is added can a pattern_guid attribute link
            // a pattern to it.
            if (!hasPalette(record.getId()) || sourceType == YMKPrimitiveData.SourceType.SKU) {
                data.colorSetRecords.add(record);
                final String patternGUID = e.getAttribute("pattern_guid");
                if (!TextUtils.isEmpty(patternGUID)) {
                    // The pattern link stores the raw intensity attribute string and a color count
                    // of 1.
                    data.skuPatterns.get(itemGUID).add(new PatternPaletteInfo(patternGUID, record.getId(), sourceType.name(), colorCount,
                            intensityString, "", "", PatternPaletteInfo.EMPTY));
                }
            }
        } // end for every color

        // Level colors use the 12-character format parsed by parseColorInfo. Their intensity comes
        // from the intensity attribute through atoi.
        for (int iLC = 0; iLC < levelColorNodes.getLength(); ++iLC) {
            final Node node = levelColorNodes.item(iLC);
            final Element e = (Element) node;
            final String intensityString = e.getAttribute("intensity");
            final int intensity = TemplateConsts.atoi(intensityString);

            final String colorSetGUID = TemplateUtils.generateGuid();
            final ColorInfo colorInfo = parseColorInfo(colorSetGUID, intensity, node, itemType);

            final String itemGUID = !TextUtils.isEmpty(colorInfo.getSkuItemGUID()) ? colorInfo.getSkuItemGUID() : colorInfo.getSetGUID();
            // The skuPatterns entry is created before the palette check, so skipped level colors
            // still leave an empty list under their id.
            data.skuPatterns.put(itemGUID, new ArrayList<>());
            final String patternGUID = e.getAttribute("pattern_guid");
            final int colorCount = 1;
            final ColorSetRecord recordC = new ColorSetRecord(
                    itemGUID,
                    colorInfo.getSetGUID(),
                    colorCount,
                    "",
                    "",
                    sourceType.name(),
                    makeupVersion,
                    sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                    e.getAttribute("sku_guid"),
                    itemType,
                    e.getAttribute("color_number"),
                    "",
                    GsonHelper.GSON_NO_EMPTY_STRING.toJson(new Finish.FinishBuilder().build()));
            // Unlike plain colors, a level color's info is added only together with its color set
            // record, under the same database and SKU rule.
            if (!hasPalette(recordC.getId()) || sourceType == YMKPrimitiveData.SourceType.SKU) {
                data.colorInfos.add(colorInfo);
                data.colorSetRecords.add(recordC);
                if (!TextUtils.isEmpty(patternGUID)) {
                    // The intensity stored here is the atoi result turned back into a string, not
                    // the raw attribute.
                    data.skuPatterns.get(itemGUID).add(new PatternPaletteInfo(patternGUID, recordC.getId(), sourceType.name(), colorCount,
                            "" + intensity, "", "", PatternPaletteInfo.EMPTY));
                }
            }
        } // end for every level color
    }

    /**
     * Parses the style nodes.
     */
    private void parseStyles(Element styleItem) {
        // Each style element becomes a StyleRecord holding the raw inner_ratio and
        // feather_strength strings. Missing attributes stay "".
        final NodeList styleNodeList = styleItem.getElementsByTagName("style");
        for (int i = 0; i < styleNodeList.getLength(); i++) {
            Element styleNode = (Element) styleNodeList.item(i);
            final String styleGUID = styleNode.getAttribute("guid");
            final String inner = styleNode.getAttribute("inner_ratio");
            final String feather = styleNode.getAttribute("feather_strength");
            final StyleRecord styleRecord = new StyleRecord(styleGUID, inner, feather);
            data.styles.add(styleRecord);
        }
    }

    /**
     * Parses the texture nodes.
     */
    private void parseTextures(Element textureItem, float makeupVersion) {
        // The thumbnail is converted for the version, then prefixed with the base path. An empty
        // thumbnail gives a one-element list holding "".
        final NodeList textureNodeList = textureItem.getElementsByTagName("texture");
        for (int i = 0; i < textureNodeList.getLength(); i++) {
            Element textureNode = (Element) textureNodeList.item(i);
            final String guid = textureNode.getAttribute("guid");
            String thumbPath = textureNode.getAttribute("thumbnail");
            thumbPath = toAndroidThumbnail(thumbPath, makeupVersion);
            thumbPath = !TextUtils.isEmpty(thumbPath) ? basePath + thumbPath : "";
            data.textures.add(new TemplateEntry(guid, Collections.singletonList(thumbPath), ""));
        }
    }

    /**
     * Parses a makeup effect of a look.
     * <p/>
     * When a pattern node and a palette node are given, the pattern and palette come from them and the
     * resulting pattern record is added to {@code patterns}.
     */
    private void parseEffect(Element keyElement, String lookGUID, float makeupVersion, int filterOrder,
                             Element patternNode, Element paletteNode,
                             List<Pair<Integer, PatternPaletteInfo>> patterns) {

        // The first name element under the effect later names the color set record this effect may
        // create.
        final NodeList nameNodes = keyElement.getElementsByTagName("name");
        // Fresh guids are generated on every call. An effect parsed once per pattern and palette
        // pair therefore gets separate effect and color set ids each time.
        final String filterGUID = TemplateUtils.generateGuid();
        final String colorSetGUID = TemplateUtils.generateGuid();

        // The filter order is 1-based: the first effect of a look, k = 0, gets "1".
        final String filterOrderStr = String.valueOf(filterOrder + 1);
        List<String> textureIDs = Collections.emptyList();

        // These searches cover every descendant of the effect element. Most values use only the
        // first match, while the per-color lists below are read by color index.
        final NodeList patternNodes = keyElement.getElementsByTagName("pattern_guid");
        final NodeList paletteNodes = keyElement.getElementsByTagName("palette_guid");
        final NodeList skuNodes = keyElement.getElementsByTagName("sku_guid");
        final NodeList effectTypeNodes = keyElement.getElementsByTagName("effect_type");
        final NodeList globalIntensityNodes = keyElement.getElementsByTagName("global_intensity");
        final NodeList colorNodes = keyElement.getElementsByTagName("color");
        final NodeList colorIntensityNodes = keyElement.getElementsByTagName("color_intensity");
        final NodeList isShimmerNodes = keyElement.getElementsByTagName("color_is_shimmer");
        final NodeList shimmerIntensityNodes = keyElement.getElementsByTagName("shimmer_intensity");
        final NodeList glow_intensityNodes = keyElement.getElementsByTagName("glow_intensity");
        final NodeList shimmer_densityNodes = keyElement.getElementsByTagName("shimmer_density");
        final NodeList intensityNodes = keyElement.getElementsByTagName("intensity");
        final NodeList hiddenIntensityNodes = keyElement.getElementsByTagName("hidden_intensity");
        final NodeList shineIntensityNodes = keyElement.getElementsByTagName("shine_intensity");
        final NodeList metallic_intensityNodes = keyElement.getElementsByTagName("metallic_intensity");
        final NodeList shimmerColorNodes = keyElement.getElementsByTagName("shimmer_color");
        final NodeList radiusNodes = keyElement.getElementsByTagName("radius");
        final NodeList level_colorNodes = keyElement.getElementsByTagName("level_color");
        final NodeList featherNodes = keyElement.getElementsByTagName("feather_strength");
        final NodeList innerNodes = keyElement.getElementsByTagName("inner_ratio");
        final NodeList coloredMaskIndexNodes = keyElement.getElementsByTagName("colored_mask_index");
        final NodeList positionNodes = keyElement.getElementsByTagName("position");
        final NodeList foundationIntensityModeNodes = keyElement.getElementsByTagName("foundation_intensity_mode");

        final NodeList browDefinition = keyElement.getElementsByTagName("browdefinition");
        final NodeList browCurvature = keyElement.getElementsByTagName("browcurvature");
        final NodeList browThickness = keyElement.getElementsByTagName("browthickness");
        final NodeList browPositionX = keyElement.getElementsByTagName("browpositionx");
        final NodeList browPositionY = keyElement.getElementsByTagName("browpositiony");
        final NodeList browHeadLocation = keyElement.getElementsByTagName("browheadlocation");
        final NodeList browTailLocation = keyElement.getElementsByTagName("browtaillocation");
        final NodeList _skuSetGUIDNameNodes = keyElement.getElementsByTagName("sku_set");
        final NodeList ombreRangeNodes = keyElement.getElementsByTagName("ombre_range");
        final NodeList ombreLineOffsetNodes = keyElement.getElementsByTagName("ombre_line_offset");
        final NodeList _texturesNodes = keyElement.getElementsByTagName("textures");
        final NodeList thicknessNodes = keyElement.getElementsByTagName("thickness");
        final NodeList smoothnessNodes = keyElement.getElementsByTagName("smoothness");
        final NodeList nailPositionNodes = keyElement.getElementsByTagName("nail_position");
        final NodeList transparencyNodes = keyElement.getElementsByTagName("transparency");
        final NodeList lightNodes = keyElement.getElementsByTagName("light");
        final NodeList diffuseNodes = keyElement.getElementsByTagName("diffuse");
        final NodeList reflectionNodes = keyElement.getElementsByTagName("reflection");
        final NodeList contrastNodes = keyElement.getElementsByTagName("contrast");
        final NodeList roughnessNodes = keyElement.getElementsByTagName("roughness");
        final NodeList finishTypeNodes = keyElement.getElementsByTagName("finish_type");
        final NodeList shimmerOpacityNodes = keyElement.getElementsByTagName("shimmer_opacity");
        final NodeList texturedGranularityNodes = keyElement.getElementsByTagName("textured_granularity");
        final NodeList shimmerGranularityNodes = keyElement.getElementsByTagName("shimmer_granularity");
        final NodeList objectDistanceRatioNodes = keyElement.getElementsByTagName("object_distance_ratio");
        final NodeList isRigidBodyNodes = keyElement.getElementsByTagName("is_rigid_body");
        final NodeList objectDistanceRatioBackNodes = keyElement.getElementsByTagName("object_distance_ratio_back");
        final NodeList objectDistanceRatioPalmNodes = keyElement.getElementsByTagName("object_distance_ratio_palm");
        final NodeList adaptiveRotateNodes = keyElement.getElementsByTagName("adaptive_rotate");
        final NodeList fullnessNodes = keyElement.getElementsByTagName("fullness");
        final NodeList _cover_nodes = keyElement.getElementsByTagName("wrinkless");

        String paletteGUID;
        final String patternGUID;
        final String patternMaskIndex;
        final String paletteColorIndex;
        // In pattern-pair mode, the pattern guid and mask index come from the pattern element's
        // attributes. Otherwise the guid is the text of the first pattern_guid element and the
        // mask index stays null, which later stops a pattern pair from being recorded.
        if (patternNode != null) {
            patternGUID = patternNode.getAttribute("pattern_guid");
            patternMaskIndex = patternNode.getAttribute("pattern_mask_index");
        } else {
            patternGUID = patternNodes.getLength() > 0 ? patternNodes.item(0).getTextContent().trim() : null;
            patternMaskIndex = null;
        }
        // Likewise, the palette comes from the palette element's attributes, or else from the
        // effect's first palette_guid text. Without a palette_guid the guid is null.
        if (paletteNode != null) {
            paletteGUID = paletteNode.getAttribute("palette_guid");
            paletteColorIndex = paletteNode.getAttribute("palette_color_index");
        } else {
            paletteGUID = paletteNodes.getLength() > 0 ? paletteNodes.item(0).getTextContent().trim() : null;
            paletteColorIndex = null;
        }

        final String effectSkuGuid = skuNodes.getLength() > 0 ? skuNodes.item(0).getTextContent().trim() : null;
        if (!TextUtils.isEmpty(effectSkuGuid)) {
            data.skuGuids.add(effectSkuGuid);
        }
        // The effect type acts as the category for colors, color sets, the effect record and the
        // download component.
        final String patternType = effectTypeNodes.getLength() > 0 ? effectTypeNodes.item(0).getTextContent().trim() : null;

        final String effectGlobalIntensity = globalIntensityNodes.getLength() > 0 ?
                globalIntensityNodes.item(0).getTextContent().trim() : "";
        final String coloredMaskIndex = coloredMaskIndexNodes.getLength() > 0 ?
                coloredMaskIndexNodes.item(0).getTextContent().trim() : "";
        final String position = positionNodes.getLength() > 0 ?
                positionNodes.item(0).getTextContent().trim() : "";

        final String skuSetGUID = _skuSetGUIDNameNodes.getLength() > 0 ?
                _skuSetGUIDNameNodes.item(0).getTextContent().trim() : null;

        final String ombreRange = ombreRangeNodes.getLength() > 0 ?
                ombreRangeNodes.item(0).getTextContent().trim() : null;

        final String ombreLineOffset = ombreLineOffsetNodes.getLength() > 0 ?
                ombreLineOffsetNodes.item(0).getTextContent().trim() : null;

        final String thickness = thicknessNodes.getLength() > 0 ?
                thicknessNodes.item(0).getTextContent().trim() : "";
        final String smoothness = smoothnessNodes.getLength() > 0 ?
                smoothnessNodes.item(0).getTextContent().trim() : "";

        final String intensityString = intensityNodes.getLength() > 0 ?
                intensityNodes.item(0).getTextContent().trim() : "";
        final String hiddenIntensity = hiddenIntensityNodes.getLength() > 0 ?
                hiddenIntensityNodes.item(0).getTextContent().trim() : "";
        final String radius = radiusNodes.getLength() > 0 ?
                radiusNodes.item(0).getTextContent().trim() : "";
        final String shineIntensity = shineIntensityNodes.getLength() > 0 ?
                shineIntensityNodes.item(0).getTextContent().trim() : "";
        final String hiddenIntensityStr = !TextUtils.isEmpty(hiddenIntensity) ?
                hiddenIntensity : shineIntensity; // falls back to the shine intensity

        final String foundationIntensityMode = foundationIntensityModeNodes.getLength() > 0 ?
                foundationIntensityModeNodes.item(0).getTextContent().trim() : "";
        final String definitionString = browDefinition.getLength() > 0 ?
                browDefinition.item(0).getTextContent().trim() : "";
        final String curvatureString = browCurvature.getLength() > 0 ?
                browCurvature.item(0).getTextContent().trim() : "";
        final String thicknessString = browThickness.getLength() > 0 ?
                browThickness.item(0).getTextContent().trim() : "";
        final String positionXString = browPositionX.getLength() > 0 ?
                browPositionX.item(0).getTextContent().trim() : "";
        final String positionYString = browPositionY.getLength() > 0 ?
                browPositionY.item(0).getTextContent().trim() : "";
        final String headLocationString = browHeadLocation.getLength() > 0 ?
                browHeadLocation.item(0).getTextContent().trim() : "";
        final String tailLocationString = browTailLocation.getLength() > 0 ?
                browTailLocation.item(0).getTextContent().trim() : "";

        if (isShimmerNodes.getLength() != 0) {
            if (isShimmerNodes.getLength() != colorNodes.getLength()) {
                Log.w(LOG_TAG, "parse() warning. colorCount(" + 0 + ") != " +
                        "isShimmerCount(" + isShimmerNodes.getLength() + ") " +
                        "(presetGUID=" + lookGUID + ")");
            }
        }
        int addTimes;
        String colorCount;
        String colors_intensityString;
        boolean isNeedAddItemExtra;
        // A color list is opened for every effect, keyed by its filter guid, even when it has no
        // colors.
        data.colorInfosBySet.put(filterGUID, new ArrayList<>());
        if (colorNodes.getLength() > 0) {
            addTimes = colorNodes.getLength();
            colorCount = String.valueOf(addTimes);
            final NodeList engineNodeList = keyElement.getElementsByTagName("engine_color");
            final NodeList innerTextColor = keyElement.getElementsByTagName("inner_text");
            colors_intensityString = null;
            for (int i = 0; i < colorNodes.getLength(); ++i) {
                // Color intensities are matched to colors by index, parsed as floats and
                // truncated: "55.7" gives 55. Missing entries give -1. Non-numeric text throws and
                // ends the whole parse.
                final int colorIntensity = colorIntensityNodes.getLength() > i ?
                        (int) Float.parseFloat(colorIntensityNodes.item(i).getTextContent().trim()) : -1;
                final boolean isShimmer = TemplateUtils.isShimmer(isShimmerNodes, i);
                final int shimmerIntensity = getShimmerIntensity(shimmerIntensityNodes, i);
                final int glowIntensity = getShimmerIntensity(glow_intensityNodes, i);
                final int shimmerDensity = getShimmerIntensity(shimmer_densityNodes, i);
                final int shimmerGranularity = getShimmerIntensity(shimmerGranularityNodes, i);
                final int metallicIntensity = getShimmerIntensity(metallic_intensityNodes, i);
                final int shiningColor = getShimmerIntensity(shimmerColorNodes, i);
                final String innerText = innerTextColor.getLength() > i ? innerTextColor.item(i).getTextContent() : "";
                // The engine color text is taken untrimmed. When it is empty, getEngineColor looks
                // one up from the referenced palette, which yields a value only for the "wig"
                // type.
                String engineColor = engineNodeList.getLength() > i ? engineNodeList.item(i).getTextContent() : "";
                // fall back to the engine color of the referenced color set when none is given
                if (engineColor.isEmpty()) {
                    engineColor = getEngineColor(paletteGUID, patternType, i);
                }

                final ColorInfo colorInfo = buildColorInfo(colorSetGUID, colorNodes.item(i), colorIntensity, isShimmer, shimmerIntensity,
                        -1, patternType, engineColor, null, glowIntensity, shimmerDensity, shimmerGranularity, metallicIntensity, shiningColor, innerText,
                        sourceType.name());
                // Intensities are joined with "," and no space: colors at 60 and 80 give "60,80".
                // The value stays null when the effect has only level colors.
                if (colors_intensityString == null) {
                    colors_intensityString = colorInfo.getIntensity();
                } else {
                    colors_intensityString = colors_intensityString + "," + colorInfo.getIntensity();
                }
                // A color carrying its own guid attribute replaces the palette guid. With several
                // such colors, the last one wins.
                if (!colorInfo.getSkuItemGUID().isEmpty()) {
                    paletteGUID = colorInfo.getSkuItemGUID();
                }
                data.colorInfosBySet.get(filterGUID).add(colorInfo);
            }
            // colors without a known color set get a new color set record below
            isNeedAddItemExtra = !hasColor(paletteGUID) && !hasPalette(paletteGUID);
        } else {
            colorCount = null;
            colors_intensityString = null;
            isNeedAddItemExtra = false;
            addTimes = 0;
        }

        // When level colors exist, their count replaces the one taken from plain colors. Their
        // infos are added to the same per-effect list.
        if (level_colorNodes.getLength() > 0) {
            addTimes = level_colorNodes.getLength();
            colorCount = String.valueOf(addTimes);
            for (int i = 0; i < level_colorNodes.getLength(); ++i) {
                // Level colors read their intensities from the same color_intensity list, by the
                // same index as plain colors.
                final int intensity = colorIntensityNodes.getLength() > i ?
                        (int) Float.parseFloat(colorIntensityNodes.item(i).getTextContent().trim()) : -1;

                // Level colors have no engine color or shimmer data. Only the 12-character text is
                // used.
                final ColorInfo colorInfo = parseColorInfo(colorSetGUID, intensity, level_colorNodes.item(i), patternType);
                if (!colorInfo.getSkuItemGUID().isEmpty()) {
                    paletteGUID = colorInfo.getSkuItemGUID();
                }
                data.colorInfosBySet.get(filterGUID).add(colorInfo);
            }
            isNeedAddItemExtra = !hasColor(paletteGUID) && !hasPalette(paletteGUID);
        }

        final String styleGUID;
        // A style is created only when both feather_strength and inner_ratio exist. It is linked
        // to the palette guid, or to this effect's color set guid when there is none, with a fixed
        // density of 100.
        if ((featherNodes.getLength() > 0) && (innerNodes.getLength() > 0)) {
            styleGUID = TemplateUtils.generateGuid();
            final String feather = featherNodes.item(0).getTextContent().trim();
            final String inner = innerNodes.item(0).getTextContent().trim();
            final StyleRecord styleRecord = new StyleRecord(styleGUID, inner, feather);
            data.styles.add(styleRecord);
            final PaletteStyle styleRelation = new PaletteStyle((paletteGUID != null ? paletteGUID : colorSetGUID), styleGUID, TemplateConsts.atoi(inner), TemplateConsts.atoi(feather), TemplateConsts.atoi("100"));
            data.paletteStyles.add(styleRelation);
        } else {
            styleGUID = null;
        }

        // Every textures element contributes its trimmed text as one texture id, in document
        // order.
        if (_texturesNodes.getLength() > 0) {
            final List<String> guids = new LinkedList<>();
            for (int i = 0; i < _texturesNodes.getLength(); ++i) {
                final String item = _texturesNodes.item(i).getTextContent().trim();
                guids.add(item);
            }
            textureIDs = guids;
        }

        String transparencyString = transparencyNodes.getLength() > 0 ? transparencyNodes.item(0).getTextContent().trim() : "";
        String lightString = lightNodes.getLength() > 0 ? lightNodes.item(0).getTextContent().trim() : "";
        String diffuseString = diffuseNodes.getLength() > 0 ? diffuseNodes.item(0).getTextContent().trim() : "";
        String reflectionString = reflectionNodes.getLength() > 0 ? reflectionNodes.item(0).getTextContent().trim() : "";
        String contrastString = contrastNodes.getLength() > 0 ? contrastNodes.item(0).getTextContent().trim() : "";
        String roughnessString = roughnessNodes.getLength() > 0 ? roughnessNodes.item(0).getTextContent().trim() : "";
        String finishTypeString = finishTypeNodes.getLength() > 0 ? finishTypeNodes.item(0).getTextContent().trim() : "";
        String nailPositionString = nailPositionNodes.getLength() > 0 ? nailPositionNodes.item(0).getTextContent().trim() : "";
        String shimmerOpacityString = shimmerOpacityNodes.getLength() > 0 ? shimmerOpacityNodes.item(0).getTextContent().trim() : "";
        String texturedGranularityString = texturedGranularityNodes.getLength() > 0 ? texturedGranularityNodes.item(0).getTextContent().trim() : "";
        String shimmerGranularityString = shimmerGranularityNodes.getLength() > 0 ? shimmerGranularityNodes.item(0).getTextContent().trim() : "";

        String objectDistanceRatio = objectDistanceRatioNodes.getLength() > 0 ? objectDistanceRatioNodes.item(0).getTextContent().trim() : "";
        String isRigidBody = isRigidBodyNodes.getLength() > 0 ? isRigidBodyNodes.item(0).getTextContent().trim() : "";
        String objectDistanceRatioBack = objectDistanceRatioBackNodes.getLength() > 0 ? objectDistanceRatioBackNodes.item(0).getTextContent().trim() : "";
        String objectDistanceRatioPalm = objectDistanceRatioPalmNodes.getLength() > 0 ? objectDistanceRatioPalmNodes.item(0).getTextContent().trim() : "";
        String adaptiveRotate = adaptiveRotateNodes.getLength() > 0 ? adaptiveRotateNodes.item(0).getTextContent().trim() : "";
        String fullness = fullnessNodes.getLength() > 0 ? fullnessNodes.item(0).getTextContent().trim() : "";

        final String coverLayer = _cover_nodes.getLength() > 0 ? _cover_nodes.item(0).getTextContent().trim() : "";

        // The finish is built from this effect's nodes. It is stored only in the record that keeps
        // an existing palette guid; a record keyed by the new color set gets an empty finish.
        final Finish finish = new Finish.FinishBuilder()
                .setTransparency(transparencyString)
                .setLight(lightString)
                .setDiffuse(diffuseString)
                .setReflection(reflectionString)
                .setContrast(contrastString)
                .setRoughness(roughnessString)
                .setFinishType(finishTypeString)
                .build();

        // With a known palette guid, the new record is keyed by it. Otherwise the record is keyed
        // by the generated color set guid and paletteGUID is pointed at it, so the effect extras
        // below refer to the new set.
        if (isNeedAddItemExtra) {
            if (paletteGUID != null) {
                final String colorSetJSON = extractLookName(nameNodes).toString();
                final ColorSetRecord record = new ColorSetRecord(
                        paletteGUID,
                        colorSetGUID,
                        addTimes,
                        colorSetJSON,
                        "",
                        sourceType.name(),
                        makeupVersion,
                        sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                        "",
                        patternType,
                        "",
                        "",
                        GsonHelper.GSON_NO_EMPTY_STRING.toJson(finish));
                data.colorSetRecords.add(record);
            } else {
                final String colorSetJSON = extractLookName(nameNodes).toString();
                final ColorSetRecord recordEffect = new ColorSetRecord(
                        colorSetGUID,
                        colorSetGUID,
                        addTimes,
                        colorSetJSON,
                        "",
                        sourceType.name(),
                        makeupVersion,
                        sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                        "",
                        patternType,
                        "",
                        "",
                        GsonHelper.GSON_NO_EMPTY_STRING.toJson(new Finish.FinishBuilder().build()));
                data.colorSetRecords.add(recordEffect);
                paletteGUID = colorSetGUID;
            }
            // Each new color set gets an empty skuPatterns list, so resolveReferences sees it even
            // without links.
            data.skuPatterns.put(paletteGUID, new ArrayList<>());
        }

        // Brow values missing from the effect default to -1000 through atoi's second argument.
        // Definition and the main intensities use the single-argument atoi.
        final EffectInfo.Intensities intensities = new EffectInfo.Intensities.Builder()
                .setIntensity(TemplateConsts.atoi(intensityString))
                .setHiddenIntensity(TemplateConsts.atoi(hiddenIntensityStr))
                .setRadius(TemplateConsts.atoi(radius))
                .setEyebrowValue(TemplateConsts.atoi(definitionString),
                        TemplateConsts.atoi(curvatureString, -1000),
                        TemplateConsts.atoi(thicknessString, -1000),
                        TemplateConsts.atoi(positionXString, -1000),
                        TemplateConsts.atoi(positionYString, -1000),
                        TemplateConsts.atoi(headLocationString, -1000),
                        TemplateConsts.atoi(tailLocationString, -1000))
                .build();

        EffectInfo.Extras.Builder extrasBuilder = new EffectInfo.Extras.Builder()
                .setPaletteID(paletteGUID)
                .setVersion(makeupVersion)
                .setGlobalIntensity(TemplateConsts.atoi(effectGlobalIntensity))
                .setColoredMaskIndex(TemplateConsts.atoi(coloredMaskIndex))
                .setPosition(position)
                .setFoundationIntensityMode(foundationIntensityMode);

        // Both values are set only in pattern-pair mode: DOM getAttribute never returns null, so
        // the pair is recorded even for empty attributes. The patterns list is non-null on that
        // path.
        if (patternMaskIndex != null && paletteColorIndex != null) {
            extrasBuilder.setPatternMaskIndex(TemplateConsts.atoi(patternMaskIndex)).setPaletteColorIndex(TemplateConsts.atoi(paletteColorIndex));
            // The mask index becomes the pair key that mergePatterns sorts on.
            final Integer index = TemplateConsts.atoi(patternMaskIndex);
            final PatternPaletteInfo patternInfoRecord = new PatternPaletteInfo(
                    patternGUID,
                    paletteGUID,
                    paletteColorIndex,
                    sourceType.name(),
                    addTimes,
                    colors_intensityString,
                    "",
                    "",
                    null);
            patterns.add(new Pair<>(index, patternInfoRecord));
        }
        extrasBuilder.setSkuGuid(effectSkuGuid)
                .setSkuSetId(skuSetGUID)
                .setOmbreRange(ombreRange)
                .setOmbreLineOffset(ombreLineOffset)
                .setTextureIDs(textureIDs)
                .setThickness(TemplateConsts.atoi(thickness))
                .setSmoothness(TemplateConsts.atoi(smoothness))
                .setNailPosition(nailPositionString)
                .setTransparency(transparencyString)
                .setLight(lightString)
                .setDiffuse(diffuseString)
                .setReflection(reflectionString)
                .setContrast(contrastString)
                .setRoughness(roughnessString)
                .setFinishType(finishTypeString)
                .setShimmerOpacity(shimmerOpacityString)
                .setTexturedGranularity(texturedGranularityString)
                .setShimmerGranularity(shimmerGranularityString)
                .setObjectDistanceRatio(objectDistanceRatio)
                .setIsRigidBodyStr(isRigidBody)
                .setObjectDistanceRatioBackStr(objectDistanceRatioBack)
                .setObjectDistanceRatioPalmStr(objectDistanceRatioPalm)
                .setAdaptiveRotateStr(adaptiveRotate)
                .setFullness(fullness)
                .setWrinkless(coverLayer);
        //add extra info for blush
        if ("blush".equals(patternType)) {
            // Blush effects copy texture data from the first texture info whose palette id equals
            // the effect's palette guid. Texture infos from this run are searched first, then the
            // database. The loop keeps the first match because later matches fail the null test.
            TextureInfo textureEntity = null;
            for (TextureInfo info : data.textureInfos) {
                if (textureEntity == null && TextUtils.equals(info.getPaletteId(), paletteGUID)) {
                    textureEntity = info;
                }
            }
            if (textureEntity == null) {
                final List<TextureInfo> textures = TextureInfoDao.getByPaletteId(YMKDatabase.getReadableDatabase(), paletteGUID);
                if (!textures.isEmpty()) {
                    textureEntity = textures.get(0);
                }
            }
            if (textureEntity != null) {
                extrasBuilder.setTextureType(textureEntity.getTextureId())
                        .setGlow(textureEntity.getExtraData().getGlowStrength())
                        .setShimmerDensity(textureEntity.getExtraData().getShimmerDensity())
                        .setShimmerColor(textureEntity.getExtraData().getShimmerColor());
            }
        }
        EffectInfo.Extras extras = extrasBuilder.build();

        // The effect record ties the look, pattern, color set, intensities, extras and style
        // together under the filter guid generated above.
        data.effects.add(new EffectInfo.Builder(filterGUID, lookGUID, patternGUID, patternType)
                .setColors(colorSetGUID, colorCount)
                .setIntensitiesJSON(intensities.toJSON().toString())
                .setOrder(filterOrderStr)
                .setExtrasJSON(extras.toJSON().toString())
                .setStyleID(styleGUID)
                .build());
        // A pattern guid that is not among the pattern entries parsed so far is registered as a
        // component to download, under this effect's type.
        addCategoryIfMissing(patternGUID, patternType);
    }

    /**
     * Parses the translation tables, one {@code <Translation>} node per entry.
     */
    private void parseLocalizations(NodeList nodeList) {
        // Each Translation node yields one Localization per locale, keyed by its default-locale
        // text, just like look categories.
        for (int i = 0; i < nodeList.getLength(); ++i) {
            final Map<TemplateConsts.LocaleEnum, String> localesMap = getLocaleNames(nodeList.item(i));

            for (TemplateConsts.LocaleEnum localeEnum : localesMap.keySet()) {
                final Localization localizationsRecord = new Localization(localeEnum.name(), localesMap.get(TemplateConsts.LocaleEnum.def), localesMap.get(localeEnum));
                data.localizations.add(localizationsRecord);
            }
        }
    }

    /**
     * @return true if the database already contains a palette with the given guid
     */
    private boolean hasPalette(String _guid) {
        // An empty or null guid returns false without querying. Otherwise the palette table of the
        // database given to the constructor is asked.
        return !TextUtils.isEmpty(_guid) && PaletteDao.exists(database, _guid);
    }

    /**
     * Linear search over the color set records collected so far, returning the first with a
     * matching id. Records added later in the run are not visible to earlier calls.
     */
    private ColorSetRecord findColor(String _guid) {
        for (ColorSetRecord record : result.builder.colorSetRecords) {
            if (record.getId().equals(_guid)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Only the first node is read. Locales whose text is empty are left out of the JSON, and a
     * failure on one locale is logged and skipped without affecting the others.
     */
    private static JSONObject extractLookName(NodeList colorNodes) {
        final TemplateConsts.LocaleEnum[] allLocales = TemplateConsts.LocaleEnum.values();
        final JSONObject colorName = new TemplateCodec.JsonObjectBuilder().build();
        if (colorNodes.getLength() > 0) {
            final Element e = (Element) colorNodes.item(0);
            for (TemplateConsts.LocaleEnum desc : allLocales) {
                try {
                    final NodeList nodeList = e.getElementsByTagName(desc.name());
                    if (nodeList.getLength() > 0) {
                        final String value = nodeList.item(0).getTextContent().trim();
                        if (!TextUtils.isEmpty(value)) {
                            colorName.put(desc.name(), value);
                        }
                    }
                } catch (Throwable e1) {
                    Log.e(LOG_TAG, "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " + desc.name() + ", exception: " + e1.getMessage(), e1);
                }
            }
        }
        return colorName;
    }

    /**
     * Runs after all looks are parsed, so it sees every pattern entry, color set and texture
     * collected in this run.
     */
    private void resolveReferences() {
        // A pattern linked to a parsed color set is registered for download, unless it was parsed
        // here. It is filed under that color set's category.
        for (final List<PatternPaletteInfo> patterns : data.skuPatterns.values()) {
            for (PatternPaletteInfo patternRecord : patterns) {
                for (ColorSetRecord info : data.colorSetRecords) {
                    final String palettGUID = info.getId();
                    if (palettGUID.equals(patternRecord.getPaletteGuid())) {
                        addCategoryIfMissing(patternRecord.getPatternGuid(), info.getCategory());
                    }
                }
            }
        }

        for (final List<PatternPaletteInfo> patterns : data.patternInfos.values()) {
            for (final PatternPaletteInfo info : patterns) {
                for (final PatternEntry item : data.patterns) {
                    item.getGuid().equals(info.getPatternGuid());
                }
            }
        }

        // texture
        for (final TextureInfo info : data.textureInfos) {
            for (final ColorSetRecord record : data.colorSetRecords) {
                if (record.getId().equals(info.getPaletteId())) {
                    final BeautyMode beautyMode = TemplateConsts.convertCategoryToBeautyMode(record.getCategory());
                    if (beautyMode != BeautyMode.BLUSH && beautyMode != BeautyMode.EYE_SHADOW) {
                        final String textureGUID = info.getTextureId();
                        final String patch = record.getCategory();

                        if (!TextUtils.isEmpty(textureGUID)) {
                            TemplateEntry downloadedTexture = null;

                            for (TemplateEntry texture : result.builder.textures) {
                                if (texture.getGuid().equals(textureGUID)) {
                                    downloadedTexture = texture;
                                    break;
                                }
                            }

                            if (downloadedTexture == null) {
                                // addCategory is used directly here, so the pattern-list check of
                                // addCategoryIfMissing does not apply to textures.
                                addCategory(textureGUID, patch);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both the effect path and resolveReferences go through this check, so patterns defined in
     * this template are never queued for download by them.
     */
    private void addCategoryIfMissing(String patternGUID, String category) {
        if (!TextUtils.isEmpty(patternGUID) && !hasLook(patternGUID)) {
            addCategory(patternGUID, category);
        }
    }

    /**
     * Builds one PatternEntry with its masks, tattoo masks and color links. Resource files are
     * checked first. The entry and its masks are committed only if all required files exist.
     */
    private void parsePattern(String itemPattern, Element keyElement, float makeupVersion) throws JSONException {

        final String patternGUID = keyElement.getAttribute("guid");
        // Patterns parsed here always get the EDIT mode, whatever the template says.
        final String editMode = TemplateCodec.EditMode.EDIT.name();
        String patternThumbnail = keyElement.getAttribute("thumbnail");
        patternThumbnail = toAndroidThumbnail(patternThumbnail, makeupVersion);
        final String keyTextureSupportedMode = keyElement.getAttribute("texture_supported_mode");
        final String keyHideInRoom = keyElement.getAttribute("hidden_in_room");
        final String keyColoringMode = keyElement.getAttribute("wig_coloring_mode");
        final String keyFaceArtLayer2 = keyElement.getAttribute("face_art_layer2");
        final String keyWigModelMode = keyElement.getAttribute("wig_model_mode");
        final String typeValue = keyElement.getAttribute("type");
        final String ombreRange = keyElement.getAttribute("ombre_range");
        final String ombreLineOffset = keyElement.getAttribute("ombre_line_offset");
        final String skuGUID = keyElement.getAttribute("sku_guid");
        final String widthEnlarge = keyElement.getAttribute("width_enlarge");
        final String upperEnlarge = keyElement.getAttribute("upper_enlarge");
        final String lowerEnlarge = keyElement.getAttribute("lower_enlarge");
        final String transparency = keyElement.getAttribute("transparency");
        final String light = keyElement.getAttribute("light");
        final String reflection = keyElement.getAttribute("reflection");
        final String contrast = keyElement.getAttribute("contrast");
        final String roughness = keyElement.getAttribute("roughness");
        final String finishType = keyElement.getAttribute("finish_type");
        final String textureMode = keyElement.getAttribute("texture_mode");
        final String color = keyElement.getAttribute("color");
        final String tipRatioThumb = keyElement.getAttribute("tip_ratio_thumb");
        final String tipRatioFore = keyElement.getAttribute("tip_ratio_fore");
        final String tipRatioMiddle = keyElement.getAttribute("tip_ratio_middle");
        final String tipRatioRing = keyElement.getAttribute("tip_ratio_ring");
        final String tipRatioLittle = keyElement.getAttribute("tip_ratio_little");
        final String shimmerOpacity = keyElement.getAttribute("shimmer_opacity");
        final String texturedGranularity = keyElement.getAttribute("textured_granularity");
        final String shimmerGranularity = keyElement.getAttribute("shimmer_granularity");
        final String position = keyElement.getAttribute("position");
        final String fullness = keyElement.getAttribute("fullness");
        final String wrinkless = keyElement.getAttribute("wrinkless");

        // The pattern's sku_guid attribute is recorded even when empty.
        data.skuGuids.add(skuGUID);

        // Set to false by the first missing required file. Every later mask loop tests it in its
        // condition and stops.
        boolean isResourceDataOk = true;

        // Masks are collected here and moved into data only after the final check. A pattern with
        // one missing file therefore adds none of its masks.
        final Collection<MaskInfo> newMasks = new ArrayList<>();
        final Collection<TattooMaskInfo> newTattooMasks = new ArrayList<>();

        // name
        final JSONObject nameJSON = extractLookName(keyElement.getElementsByTagName("name"));
        final String lookNameJSON = nameJSON.toString();
        final NodeList patternMaskNodes = keyElement.getElementsByTagName("pattern_mask");
        final NodeList patternMaskReal3DNodes = keyElement.getElementsByTagName("pattern_mask_real_3D");
        final NodeList tattooMaskNodes = keyElement.getElementsByTagName("tattoo_mask");
        final NodeList lipstickProfileTypeNodes = keyElement.getElementsByTagName("lipstick_profile");

        final NodeList coloredMaskNodes = keyElement.getElementsByTagName("colored_mask");
        final NodeList colorInfoNodes = keyElement.getElementsByTagName("color");
        final NodeList colorsPaletteNode = keyElement.getElementsByTagName("palettes");
        final NodeList eyebrowModeTypeNodes = keyElement.getElementsByTagName("eyebrow_mode");
        final NodeList eyebrowMode3DTypeNodes = keyElement.getElementsByTagName("eyebrow_mode_3d");


        String defaultAnyColor = "";
        String defaultAnyColorGUID = "";

        // Each mask's position is mapped through PatternPosition and OR-ed in. For example, if one
        // mask's position maps to 1 and another's to 4, the result is 5.
        int supportedDevice = 0;

        // The labeled break leaves both loops at once. The outer loop condition and the later
        // loops also see isResourceDataOk as false.
        detectPatternMask:
        for (int maskGroup = 0; maskGroup < patternMaskNodes.getLength() && isResourceDataOk; ++maskGroup) {
            final Element maskGroupElement = (Element) patternMaskNodes.item(maskGroup);
            final NodeList maskNodes = maskGroupElement.getElementsByTagName("mask");

            for (int e = 0, length = maskNodes.getLength(); e < length; ++e) {
                final Element patternElement = (Element) maskNodes.item(e);
                final String patternMaskURL = patternElement.getAttribute("src");
                String snoopPatternMaskURL = withBasePath(patternMaskURL);
                final String imageSrc = patternElement.getAttribute("imagesrc");
                final String snoopImageSrc = withBasePath(imageSrc);
                // The path list takes the first non-empty of glpf_path, obc_path and obb_path,
                // each prefixed with the base path.
                String snoopGLPFPath = withBasePath(patternElement.getAttribute("glpf_path"));
                if (TextUtils.isEmpty(snoopGLPFPath)) {
                    snoopGLPFPath = withBasePath(patternElement.getAttribute("obc_path"));
                }
                if (TextUtils.isEmpty(snoopGLPFPath)) {
                    snoopGLPFPath = withBasePath(patternElement.getAttribute("obb_path"));
                }
                final String snoopObcPath = withBasePath(patternElement.getAttribute("occluder_path"));
                final int position_value = TemplateConsts.PatternPosition.of(patternElement.getAttribute("position")).getPosition();
                supportedDevice = supportedDevice | position_value;

                // A mask image missing under the base path is not treated as an error. Its path is
                // redirected to the in-place download folder with the raw relative path appended.
                if (!TextUtils.isEmpty(patternMaskURL) && !TemplateUtils.fileExists(snoopPatternMaskURL)) {
                    snoopPatternMaskURL = DownloadFolderHelper.getInplaceDownloadPath() + patternMaskURL;
                }
                // An imagesrc that is named but absent on disk makes the whole pattern unusable.
                if (!TextUtils.isEmpty(imageSrc) && !TemplateUtils.fileExists(snoopImageSrc)) {
                    isResourceDataOk = false;
                    break detectPatternMask;
                }
                // Default color attributes are overwritten by every mask, so the last mask in
                // document order decides the pattern's default color.
                defaultAnyColor = patternElement.getAttribute("defaultcolor");
                defaultAnyColorGUID = patternElement.getAttribute("defaultcolorguid");

                final String hair_warping_strength = patternElement.getAttribute("hair_warping_strength");
                final int hwStrength = TemplateConsts.atoi(hair_warping_strength);
                // Most attributes are copied as raw strings. Path-type attributes are prefixed
                // with the base path, and several are wrapped into JSON arrays by
                // TemplatePaths.toJSONArray.
                JSONObject json = new JSONObject();
                json.put("position", patternElement.getAttribute("position"));
                json.put("eyeleft", patternElement.getAttribute("eyeleft"));
                json.put("eyetop", patternElement.getAttribute("eyetop"));
                json.put("eyeright", patternElement.getAttribute("eyeright"));
                json.put("eyebottom", patternElement.getAttribute("eyebottom"));
                json.put("eyeshadowside", patternElement.getAttribute("eyeshadowside"));
                json.put("shapesrc", TemplatePaths.toJSONArray(withBasePath(patternElement.getAttribute("shapesrc"))));
                json.put("browhead", patternElement.getAttribute("browhead"));
                json.put("browtop", patternElement.getAttribute("browtop"));
                json.put("browtail", patternElement.getAttribute("browtail"));
                json.put("basicbrowhead", patternElement.getAttribute("basicbrowhead"));
                json.put("basicbrowtop", patternElement.getAttribute("basicbrowtop"));
                json.put("basicbrowtail", patternElement.getAttribute("basicbrowtail"));
                json.put("basiceyehead", patternElement.getAttribute("basiceyehead"));
                json.put("basiceyetop", patternElement.getAttribute("basiceyetop"));
                json.put("basiceyetail", patternElement.getAttribute("basiceyetail"));

                json.put("shapesrc3d", TemplatePaths.toJSONArray(withBasePath(patternElement.getAttribute("shapesrc3d"))));
                json.put("browhead3d", patternElement.getAttribute("browhead3d"));
                json.put("browtop3d", patternElement.getAttribute("browtop3d"));
                json.put("browtail3d", patternElement.getAttribute("browtail3d"));
                json.put("browcurvature", patternElement.getAttribute("browcurvature"));
                json.put("browthickness", patternElement.getAttribute("browthickness"));
                json.put("browpositionx", patternElement.getAttribute("browpositionx"));
                json.put("browpositiony", patternElement.getAttribute("browpositiony"));
                json.put("browdefinition", patternElement.getAttribute("browdefinition"));

                json.put("oversizedratio", patternElement.getAttribute("oversizedratio"));
                json.put("upperhead3d", patternElement.getAttribute("upperhead3d"));
                json.put("uppermiddle3d", patternElement.getAttribute("uppermiddle3d"));
                json.put("uppertail3d", patternElement.getAttribute("uppertail3d"));

                json.put("lowerhead3d", patternElement.getAttribute("lowerhead3d"));
                json.put("lowermiddle3d", patternElement.getAttribute("lowermiddle3d"));
                json.put("lowertail3d", patternElement.getAttribute("lowertail3d"));

                json.put("feathersrc3d", withBasePath(patternElement.getAttribute("feathersrc3d")));

                json.put("browgoldenratio", patternElement.getAttribute("browgoldenratio"));
                json.put("browmatchthickness", patternElement.getAttribute("browmatchthickness"));

                json.put("browheadlocation", patternElement.getAttribute("browheadlocation"));
                json.put("browtaillocation", patternElement.getAttribute("browtaillocation"));
                json.put("imagesrc", TemplatePaths.toJSONArray(snoopImageSrc));

                json.put("modelanchorleft", patternElement.getAttribute("modelanchorleft"));
                json.put("modelanchorright", patternElement.getAttribute("modelanchorright"));
                json.put("modelanchorlefttop", patternElement.getAttribute("modelanchorlefttop"));
                json.put("modelanchorleftbottom", patternElement.getAttribute("modelanchorleftbottom"));

                json.put("modelanchorrighttop", patternElement.getAttribute("modelanchorrighttop"));
                json.put("modelanchorrightbottom", patternElement.getAttribute("modelanchorrightbottom"));
                json.put("eyewearwidth", patternElement.getAttribute("eyewearwidth"));
                String secondSrc = withBasePath(patternElement.getAttribute("secondsrc"));
                json.put("secondsrc", TemplatePaths.toJSONArray(secondSrc));

                json.put("left_obb_path", withBasePath(patternElement.getAttribute("left_obb_path")));
                json.put("left_obc_path", withBasePath(patternElement.getAttribute("left_obc_path")));
                json.put("left_glpf_path", withBasePath(patternElement.getAttribute("left_glpf_path")));
                json.put("right_obb_path", withBasePath(patternElement.getAttribute("right_obb_path")));
                json.put("right_obc_path", withBasePath(patternElement.getAttribute("right_obc_path")));
                json.put("right_glpf_path", withBasePath(patternElement.getAttribute("right_glpf_path")));

                json.put("modelanchorlefteye", patternElement.getAttribute("modelanchorlefteye"));
                json.put("modelanchorrighteye", patternElement.getAttribute("modelanchorrighteye"));
                json.put("modelanchorleftface", patternElement.getAttribute("modelanchorleftface"));
                json.put("modelanchorrightface", patternElement.getAttribute("modelanchorrightface"));
                json.put("wigshadowstrength", patternElement.getAttribute("wigshadowstrength"));

                json.put("object_distance_ratio", patternElement.getAttribute("object_distance_ratio"));
                json.put("is_rigid_body", patternElement.getAttribute("is_rigid_body"));
                json.put("object_distance_ratio_back", patternElement.getAttribute("object_distance_ratio_back"));
                json.put("object_distance_ratio_palm", patternElement.getAttribute("object_distance_ratio_palm"));
                json.put("adaptive_rotate", patternElement.getAttribute("adaptive_rotate"));

                final String patternMaskJSONString = json.toString();
                // Mask ids are the 1-based position within their group, so masks in different
                // groups can share the ids "1", "2" and so on.
                final String maskGUID = String.valueOf((e + 1));
                final MaskInfo newMask = new MaskInfo(
                        patternGUID,
                        maskGUID,
                        Collections.singletonList(snoopPatternMaskURL),
                        patternMaskJSONString,
                        Collections.singletonList(""),
                        "",
                        Collections.singletonList(snoopGLPFPath),
                        Collections.singletonList(snoopObcPath),
                        hwStrength);
                newMasks.add(newMask);
            }
        }

        // real 3D pattern mask
        for (int maskGroup = 0; maskGroup < patternMaskReal3DNodes.getLength() && isResourceDataOk; ++maskGroup) {
            final Element maskGroupElement = (Element) patternMaskReal3DNodes.item(maskGroup);
            final NodeList maskNodes = maskGroupElement.getElementsByTagName("mask");

            for (int e = 0; e < maskNodes.getLength(); ++e) {
                final Element patternElement = (Element) maskNodes.item(e);
                final String snoopGLPFPath = withBasePath(patternElement.getAttribute("obb_path"));
                final String snoopObcPath = withBasePath(patternElement.getAttribute("occluder_path"));
                final JsonObject json = new JsonObject();
                final NamedNodeMap attrs = patternElement.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    final Node attr = attrs.item(i);
                    final String attrName = attr.getNodeName();
                    if ("obb_path".equals(attrName) || "occluder_path".equals(attrName)) {
                        continue;
                    }
                    json.addProperty(attrName, attr.getNodeValue());
                }

                final String patternMaskJSONString = GsonHelper.GSON_NO_EMPTY_STRING.toJson(json);
                final String maskGUID = String.valueOf((e + 1));
                final MaskInfo newMask = new MaskInfo(
                        patternGUID,
                        maskGUID,
                        Collections.<String>emptyList(),
                        patternMaskJSONString,
                        Collections.singletonList(""),
                        "",
                        Collections.singletonList(snoopGLPFPath),
                        Collections.singletonList(snoopObcPath),
                        -1);
                newMasks.add(newMask);
            }
        }

        // tattoo masks
        detectTattooMask:
        for (int t1 = 0; t1 < tattooMaskNodes.getLength() && isResourceDataOk; ++t1) {
            final Element t2 = (Element) tattooMaskNodes.item(t1);
            final NodeList maskNodes = t2.getElementsByTagName("mask");
            for (int t3 = 0; t3 < maskNodes.getLength(); ++t3) {
                final Element maskElement = (Element) maskNodes.item(t3);
                final String pathOriginal = maskElement.getAttribute("src");
                final String tattooPath = withBasePath(pathOriginal);
                final JSONObject json = new JSONObject();
                json.put("eyeleft", maskElement.getAttribute("eyeleft"));
                json.put("eyetop", maskElement.getAttribute("eyetop"));
                json.put("eyeright", maskElement.getAttribute("eyeright"));
                json.put("eyebottom", maskElement.getAttribute("eyebottom"));
                json.put("browhead", maskElement.getAttribute("browhead"));
                json.put("browtop", maskElement.getAttribute("browtop"));
                json.put("browtail", maskElement.getAttribute("browtail"));
                json.put("side", maskElement.getAttribute("side"));
                json.put("position", maskElement.getAttribute("position"));
                json.put("blend_mode", maskElement.getAttribute("blend_mode"));
                json.put("intensity", maskElement.getAttribute("intensity"));

                String pattern2 = json.toString();
                if (TemplateUtils.fileExists(tattooPath)) {
                    final String guid = String.valueOf(t3 + 1);
                    final TattooMaskInfo tattooMaskRecord =
                            new TattooMaskInfo(patternGUID, guid, Collections.singletonList(tattooPath), pattern2, "", "");
                    newTattooMasks.add(tattooMaskRecord);
                } else {
                    isResourceDataOk = false;
                    break detectTattooMask;
                }
            }
        }

        // A colored mask needs its src file, and its secondsrc file when one is named. Otherwise
        // the pattern is aborted.
        detectColoredMask:
        for (int cmnp = 0; cmnp < coloredMaskNodes.getLength() && isResourceDataOk; ++cmnp) {
            final Element cmn = (Element) coloredMaskNodes.item(cmnp);
            final NodeList maskNodes = cmn.getElementsByTagName("mask");
            for (int e = 0; e < maskNodes.getLength(); ++e) {
                final Element keyMaskChild = (Element) maskNodes.item(e);
                final String patternMaskURL = keyMaskChild.getAttribute("src");
                final String snoopPatternMaskURL = withBasePath(patternMaskURL);

                final String keyMaskSecondSrcVal = keyMaskChild.getAttribute("secondsrc");
                final String keyMaskThumbnail = keyMaskChild.getAttribute("thumbnail");
                final String snoopThumbMaskURL = withBasePath(keyMaskThumbnail);
                final String keyMaskSecondSrcSnoop = withBasePath(keyMaskSecondSrcVal);
                final String hair_warping_strength = keyMaskChild.getAttribute("hair_warping_strength");
                final int hwStrength = TemplateConsts.atoi(hair_warping_strength);
                if (TemplateUtils.fileExists(snoopPatternMaskURL)
                        && (TextUtils.isEmpty(keyMaskSecondSrcVal) || TemplateUtils.fileExists(keyMaskSecondSrcSnoop))) {
                    final JSONObject json = new JSONObject();
                    json.put("modelanchorleft", keyMaskChild.getAttribute("modelanchorleft"));
                    json.put("modelanchorright", keyMaskChild.getAttribute("modelanchorright"));
                    json.put("modelanchorlefttop", keyMaskChild.getAttribute("modelanchorlefttop"));
                    json.put("modelanchorleftbottom", keyMaskChild.getAttribute("modelanchorleftbottom"));
                    json.put("modelanchorrighttop", keyMaskChild.getAttribute("modelanchorrighttop"));
                    json.put("modelanchorrightbottom", keyMaskChild.getAttribute("modelanchorrightbottom"));
                    json.put("eyewearwidth", keyMaskChild.getAttribute("eyewearwidth"));

                    json.put("secondsrc", TemplatePaths.toJSONArray(TextUtils.isEmpty(keyMaskSecondSrcVal) ? "" : keyMaskSecondSrcSnoop));
                    final String pattern2 = json.toString();
                    final String maskGUID = String.valueOf(e + 1);
                    // Each colored mask gets a new color set guid, which the MaskInfo stores to
                    // point at its colors.
                    final String colorGUIDs = TemplateUtils.generateGuid();
                    final NodeList patternColorsX = keyMaskChild.getElementsByTagName("color");
                    for (int t = 0; t < patternColorsX.getLength(); ++t) {
                        final Node node = patternColorsX.item(t);
                        final ColorInfo ci = buildColorInfo(colorGUIDs, node, -1, false, -1, -1, itemPattern, null, null,
                                -1, -1, -1, -1, -1, null, sourceType.name());
                        // These color infos go straight into data, unlike the masks, so they stay
                        // even if a later check drops the pattern.
                        data.colorInfos.add(ci);
                    }
                    final MaskInfo newMask =
                            new MaskInfo(
                                    patternGUID,
                                    maskGUID,
                                    Collections.singletonList(snoopPatternMaskURL), pattern2,
                                    Collections.singletonList(snoopThumbMaskURL),
                                    colorGUIDs,
                                    Collections.singletonList(""),
                                    Collections.singletonList(""),
                                    hwStrength);
                    newMasks.add(newMask);
                } else {
                    isResourceDataOk = false;
                    break detectColoredMask;
                }
            }
        }
        // When several profile or eyebrow mode elements exist, the last one's type attribute wins.
        String lipstickType = "";
        for (int i = 0; i < lipstickProfileTypeNodes.getLength(); ++i) {
            final Element lipstickProfileTypeElement = (Element) lipstickProfileTypeNodes.item(i);
            lipstickType = lipstickProfileTypeElement.getAttribute("type");
        }

        String eyebrowModeType = "";
        for (int i = 0; i < eyebrowModeTypeNodes.getLength(); ++i) {
            final Element eyebrowModeTypeElement = (Element) eyebrowModeTypeNodes.item(i);
            eyebrowModeType = eyebrowModeTypeElement.getAttribute("type");
        }

        String eyebrowMode3DType = "";
        for (int i = 0; i < eyebrowMode3DTypeNodes.getLength(); ++i) {
            final Element eyebrowMode3DTypeElement = (Element) eyebrowMode3DTypeNodes.item(i);
            eyebrowMode3DType = eyebrowMode3DTypeElement.getAttribute("type");
        }

        // put replaces any earlier list for this guid, so parsing the same pattern guid twice
        // keeps only the later color links.
        data.patternInfos.put(patternGUID, new ArrayList<>());
        // colorInfoNodes includes color elements at any depth, including those under colored
        // masks. Each one with a guid attribute becomes a one-color link.
        for (int i = 0; i < colorInfoNodes.getLength(); ++i) {
            final Element colorElement = (Element) colorInfoNodes.item(i);
            String [] colorGUID = {colorElement.getAttribute("guid")};
            if (!TextUtils.isEmpty(colorGUID[0])) {
                final PatternPaletteInfo patternColorRecord =
                        new PatternPaletteInfo(patternGUID, colorGUID[0], sourceType.name(), 1, null, "", "", PatternPaletteInfo.EMPTY);
                data.patternInfos.get(patternGUID).add(patternColorRecord);
            }
        }
        if (colorsPaletteNode.getLength() > 0) {

            // Only the first palettes block is read.
            final NodeList paletteNodesInThisPattern = ((Element) colorsPaletteNode.item(0)).getElementsByTagName("palette_guid");

            for (int i = 0; i < paletteNodesInThisPattern.getLength(); ++i) {
                final Element e = (Element) paletteNodesInThisPattern.item(i);
                final String colorPaletteGUID = e.getTextContent().trim();
                final String colorIntensities = e.getAttribute("color_intensities");
                // color intensities
                final String[] colorIntensitiesArr = colorIntensities.isEmpty() ? new String[0] : colorIntensities.split(",");
                final int colorCount = colorIntensitiesArr != null ? colorIntensitiesArr.length : 0;
                final String radius = e.getAttribute("radius");

                final PatternPaletteInfo patternColorRecord = new PatternPaletteInfo(patternGUID, colorPaletteGUID, sourceType.name(), colorCount, colorIntensities, radius, "", PatternPaletteInfo.EMPTY);
                data.patternInfos.get(patternGUID).add(patternColorRecord);
            }
        }
        PatternEntry.Extra settings = new PatternEntry.Extra.Builder()
                .setLipstickProfileType(lipstickType)
                .setEyebrowModeType(eyebrowModeType)
                .setEyebrowMode3dType(eyebrowMode3DType)
                .setWigColoringMode(keyColoringMode)
                .setFaceArtLayer2(keyFaceArtLayer2)
                .setType(typeValue)
                .setOmbreRange(ombreRange)
                .setOmbreLineOffset(ombreLineOffset)
                .setWigModelMode(keyWigModelMode)
                .setWidthEnlarge(widthEnlarge)
                .setUpperEnlarge(upperEnlarge)
                .setLowerEnlarge(lowerEnlarge)
                .setTransparency(transparency)
                .setLight(light)
                .setReflection(reflection)
                .setContrast(contrast)
                .setRoughness(roughness)
                .setFinishType(finishType)
                .setTextureMode(textureMode)
                .setColor(color)
                .setTipRatioThumb(tipRatioThumb)
                .setTipRatioFore(tipRatioFore)
                .setTipRatioMiddle(tipRatioMiddle)
                .setTipRatioRing(tipRatioRing)
                .setTipRatioLittle(tipRatioLittle)
                .setShimmerOpacity(shimmerOpacity)
                .setTexturedGranularity(texturedGranularity)
                .setShimmerGranularity(shimmerGranularity)
                .setPosition(position)
                .setFullness(fullness)
                .setWrinkless(wrinkless)
                .build();

        // Without a thumbnail, the list holds a fixed non-empty marker string instead of a
        // prefixed path.
        final PatternEntry look = new PatternEntry(
                patternGUID,
                itemPattern,
                lookNameJSON,
                Collections.singletonList(!TextUtils.isEmpty(patternThumbnail) ? basePath + patternThumbnail : "-_-"),
                sourceType.name(),
                editMode,
                makeupVersion,
                sourceType == YMKPrimitiveData.SourceType.DOWNLOAD,
                skuGUID,
                settings,
                !TextUtils.isEmpty(defaultAnyColor) ? TemplateUtils.formatColor(defaultAnyColor) : "",
                defaultAnyColorGUID,
                !TextUtils.isEmpty(keyTextureSupportedMode) ? keyTextureSupportedMode : "",
                !TextUtils.isEmpty(keyHideInRoom) ? keyHideInRoom : "",
                supportedDevice);

        // An empty preview image passes. A named one must exist on disk.
        final boolean isPreviewImageCheckOk = !TextUtils.isEmpty(look.getPreviewImage()) ? TemplateUtils.fileExists(look.getPreviewImage()) : true;

        // Masks, tattoo masks and the pattern entry are added only when every resource check
        // passed. Color links and colored-mask color infos added earlier remain either way.
        if (isResourceDataOk && isPreviewImageCheckOk) {
            for (final MaskInfo maskInfo : newMasks) {
                data.masks.add(maskInfo);
            }
            for (final TattooMaskInfo tattooMaskInfo : newTattooMasks) {
                data.tattooMasks.add(tattooMaskInfo);
            }
            data.patterns.add(look);
        }
    } // end parse pattern list

    /**
     * Makes a JSON containing the description of every locale.
     *
     * @param descriptions nodes of descriptions
     * @return descriptions formatted into JSON
     */
    private static JSONObject extractDescription(NodeList descriptions) {
        // Unlike extractLookName, every locale is written, "" when the text is missing, so the
        // JSON always carries the full locale set.
        final TemplateConsts.LocaleEnum[] allLocales = TemplateConsts.LocaleEnum.values();
        final JSONObject lookDescriptionJSON = new TemplateCodec.DescriptionJsonBuilder().build();
        if (descriptions.getLength() > 0) {
            final Element e = (Element) descriptions.item(0);
            for (TemplateConsts.LocaleEnum desc : allLocales) {
                try {
                    final NodeList nodeList = e.getElementsByTagName(desc.name());
                    final String value = nodeList.getLength() > 0 ? nodeList.item(0).getTextContent().trim() : "";
                    lookDescriptionJSON.put(desc.name(), value);
                } catch (Throwable e1) {
                    Log.e(LOG_TAG, "[extractDescriptionToJSON] error occur on assign a description to JSON from a field: " + desc.name() + ", exception: " + e1.getMessage(), e1);
                }
            }
        }
        return lookDescriptionJSON;
    }

    /**
     * Parses the palettes of a feature element.
     */
    private void parsePalettes(String itemPattern, Element rootElement, float makeupVersion) {
        // Each palette element becomes one ColorSetRecord plus its color infos, styles, texture
        // infos and pattern links, all sharing one generated set guid.
        final NodeList paletteNodes = rootElement.getElementsByTagName("palette");

        for (int i = 0; i < paletteNodes.getLength(); ++i) {
            final Element p = (Element) paletteNodes.item(i);
            final String skuGuid = p.getAttribute("sku_guid");
            if (!TextUtils.isEmpty(skuGuid)) {

                // Recorded before the existing-palette check, so a skipped palette still
                // contributes its sku guid.
                data.skuGuids.add(skuGuid);
            }
            final NodeList nameNodes = p.getElementsByTagName("name");
            final NodeList colorNodes = p.getElementsByTagName("colors");
            final NodeList isShimmersNodes = p.getElementsByTagName("color_is_shimmers");
            final NodeList shimmerIntensityNodes = p.getElementsByTagName("shimmer_intensity");
            final NodeList glow_intensityNodes = p.getElementsByTagName("glow_intensity");
            final NodeList shimmer_densityNodes = p.getElementsByTagName("shimmer_density");
            final NodeList shimmer_granularityNodes = p.getElementsByTagName("shimmer_granularity");
            final NodeList metallic_intensityNodes = p.getElementsByTagName("metallic_intensity");
            final NodeList shimmerColorNodes = p.getElementsByTagName("shimmer_color");
            final NodeList innerTextColor = p.getElementsByTagName("inner_text");
            final NodeList paletteNodesInThisPattern = p.getElementsByTagName("patterns");
            final NodeList paletteSupportedPatterns = p.getElementsByTagName("supported_patterns");
            final NodeList styleNodeList = p.getElementsByTagName("styles");
            final NodeList textureNodes = p.getElementsByTagName("textures");
            final String paletteGUID = p.getAttribute("guid");

            // A palette already in the database is skipped entirely unless the source is SKU,
            // which always re-imports it.
            if (hasPalette(paletteGUID) && sourceType != YMKPrimitiveData.SourceType.SKU) {// same palette not update
                continue;
            }

            final List<String> engineColorStrings;
            final String colorSetGUID = TemplateUtils.generateGuid();
            //add engine color
            final NodeList engineColorNodes = p.getElementsByTagName("engine_colors");
            // Engine colors are matched to colors by position. Each value is trimmed and also
            // logged at debug level.
            if (engineColorNodes.getLength() > 0) {
                engineColorStrings = new ArrayList<>();
                final NodeList engineColors = ((Element) engineColorNodes.item(0)).getElementsByTagName("engine_color");
                for (int i2 = 0; i2 < engineColors.getLength(); i2++) {
                    Node engineColorNode = engineColors.item(i2);
                    engineColorStrings.add(engineColorNode.getTextContent().trim());
                    Log.d(LOG_TAG, "engine color string=" + engineColorNode.getTextContent().trim());
                }
            } else {
                engineColorStrings = null;
            }

            int colorCount = 0;

            if (colorNodes.getLength() > 0) {
                final Element colorsElement = (Element) colorNodes.item(0);
                final NodeList colorInfoNodes = colorsElement.getElementsByTagName("color");
                final NodeList level_colorInfoNodes = colorsElement.getElementsByTagName("level_color");
                // The count is the larger of the two lists: 3 colors and no level colors give 3.
                colorCount = Math.max(colorInfoNodes.getLength(), level_colorInfoNodes.getLength());

                // Color and shine intensities are comma-separated attributes indexed by color
                // position. An empty attribute gives an empty array, so every color gets -1.
                final String colorIntensitiesString = p.getAttribute("color_intensities");
                final String[] colorIntensities = colorIntensitiesString.isEmpty() ? new String[0] : colorIntensitiesString.split(",");
                final String shineIntensitiesString = p.getAttribute("shine_intensities");
                final String[] shineIntensities = shineIntensitiesString.isEmpty() ? new String[0] : shineIntensitiesString.split(",");
                final String hairDyeModeStr = p.getAttribute("hair_dye_mode");
                final NodeList isShimmerNodes;
                // Shimmer flags sit inside a color_is_shimmers container. A count mismatch only
                // logs a warning and parsing goes on.
                if (isShimmersNodes.getLength() > 0) {
                    isShimmerNodes = ((Element) isShimmersNodes.item(0)).getElementsByTagName("color_is_shimmer");
                    if (isShimmerNodes != null) {
                        int isShimmerCount = isShimmerNodes.getLength();
                        if (isShimmerCount != 0 && colorCount != isShimmerCount) {
                            Log.w(LOG_TAG, "parse() warning. colorCount(" + colorCount + ") != " + "isShimmerCount(" + isShimmerCount + ") (paletteGuid=" + paletteGUID + ")");
                        }
                    }
                } else {
                    isShimmerNodes = null;
                }
                int colorIntensity;
                boolean isShimmer;
                int shimmerIntensity;
                int shineIntensity;
                int glowIntensity;
                int shimmerDensity;
                int shimmerGranularity;
                int metallicIntensity;
                int shiningColor;
                String innerText;
                for (int i2 = 0; i2 < colorInfoNodes.getLength(); i2++) {
                    isShimmer = TemplateUtils.isShimmer(isShimmerNodes, i2);
                    shimmerIntensity = getShimmerIntensity(shimmerIntensityNodes, i2);
                    glowIntensity = getShimmerIntensity(glow_intensityNodes, i2);
                    shimmerDensity = getShimmerIntensity(shimmer_densityNodes, i2);
                    shimmerGranularity = getShimmerIntensity(shimmer_granularityNodes, i2);
                    metallicIntensity = getShimmerIntensity(metallic_intensityNodes, i2);
                    shiningColor = getShimmerIntensity(shimmerColorNodes, i2);
                    innerText = innerTextColor.getLength() > i2 ? innerTextColor.item(i2).getTextContent() : "";
                    Node node = colorInfoNodes.item(i2);
                    // Values are parsed as floats and truncated: "72.5" gives 72. Non-numeric text
                    // throws and ends the whole parse.
                    colorIntensity = i2 < colorIntensities.length ? (int) Float.parseFloat(colorIntensities[i2]) : -1;
                    shineIntensity = i2 < shineIntensities.length ? (int) Float.parseFloat(shineIntensities[i2]) : -1;
                    String engineColorForUpdate = null;
                    if (engineColorStrings != null && engineColorStrings.size() > i2) {
                        engineColorForUpdate = engineColorStrings.get(i2);
                    }
                    final ColorInfo colorInfo = buildColorInfo(colorSetGUID, node, colorIntensity, isShimmer, shimmerIntensity,
                            shineIntensity, itemPattern, engineColorForUpdate, hairDyeModeStr, glowIntensity, shimmerDensity, shimmerGranularity,
                            metallicIntensity, shiningColor, innerText, sourceType.name());
                    // Palette colors go to paletteColorInfos, not colorInfos. getEngineColor reads
                    // that list when an effect refers to a palette parsed in this run.
                    data.paletteColorInfos.add(colorInfo);
                }
                for (int i2 = 0; i2 < level_colorInfoNodes.getLength(); i2++) {
                    Node node = level_colorInfoNodes.item(i2);
                    // Level colors read intensity from their own attribute rather than from the
                    // palette's list.
                    colorIntensity = TemplateConsts.atoi(((Element) node).getAttribute("intensity"));
                    final ColorInfo colorInfo = parseColorInfo(colorSetGUID, colorIntensity, node, itemPattern);
                    data.paletteColorInfos.add(colorInfo);
                }
            }

            if (styleNodeList.getLength() > 0) {
                final NodeList styles = ((Element) styleNodeList.item(0)).getElementsByTagName("style_guid");
                for (int style_iterator = 0; style_iterator < styles.getLength(); style_iterator++) {
                    // Every style_guid element needs both inner_ratio and feather_strength
                    // attributes. getNamedItem returns null otherwise, and the call on it ends the
                    // whole parse.
                    String inner = styles.item(style_iterator).getAttributes().getNamedItem("inner_ratio").getNodeValue();
                    String feather = styles.item(style_iterator).getAttributes().getNamedItem("feather_strength").getNodeValue();
                    int innerINT = (int) Float.parseFloat(inner);
                    int featherINT = (int) Float.parseFloat(feather);
                    // The density is the fixed value 100, parsed the same way as the other two
                    // values.
                    int densityINT = (int) Float.parseFloat("100");
                    String style = styles.item(style_iterator).getTextContent().trim();
                    final PaletteStyle paletteStyleRecord = new PaletteStyle(paletteGUID, style, innerINT, featherINT, densityINT);
                    data.paletteStyles.add(paletteStyleRecord);

                }
            }

            if (textureNodes.getLength() > 0) {
                final NodeList textures = ((Element) textureNodes.item(0)).getElementsByTagName("texture");
                for (int t = 0; t < textures.getLength(); ++t) {
                    Element textureElement = (Element) textures.item(t);
                    TextureEntry textureEntry;
                    // A texture element with attributes is stored as a JSON of all its attributes,
                    // plus its text as inner_text. Otherwise only its text is kept.
                    if (textureElement.hasAttributes()) {
                        JsonObject json = new JsonObject();
                        NamedNodeMap attributes = textureElement.getAttributes();
                        for (int i1 = 0; i1 < attributes.getLength(); i1++) {
                            Node attr = attributes.item(i1);
                            json.addProperty(attr.getNodeName(), attr.getNodeValue());
                        }
                        json.addProperty("inner_text", textureElement.getTextContent());
                        textureEntry = new TextureEntry(json);
                    } else {
                        textureEntry = new TextureEntry(textureElement.getTextContent());
                    }
                    final TextureInfo textureInfo = new TextureInfo(paletteGUID, textureEntry.getInnerText(), textureEntry.toFinishBuilder());
                    data.textureInfos.add(textureInfo);
                }
            }
            // Replaces any earlier link list for this palette guid, so only this palette element's
            // links are kept.
            data.skuPatterns.put(paletteGUID, new ArrayList<>());
            if (paletteNodesInThisPattern.getLength() > 0) {
                // Each non-empty pattern_guid becomes a link. Its color intensities and hidden
                // intensity are stored as fields, and every other attribute goes into the extra
                // JSON.
                final NodeList itemPatternNodes = ((Element) paletteNodesInThisPattern.item(0)).getElementsByTagName("pattern_guid");

                for (int y = 0; y < itemPatternNodes.getLength(); ++y) {
                    final Element e = (Element) itemPatternNodes.item(y);
                    final String patternGUID = e.getTextContent().trim();
                    if (TextUtils.isEmpty(patternGUID)) {
                        continue;
                    }
                    final String colorIntensities = e.getAttribute("color_intensities");
                    final String hiddenIntensity = e.getAttribute("hidden_intensity");
                    final JsonObject json = new JsonObject();
                    final NamedNodeMap attrs = e.getAttributes();
                    for (int attrIndex = 0; attrIndex < attrs.getLength(); attrIndex++) {
                        final Node attr = attrs.item(attrIndex);
                        final String attrName = attr.getNodeName();
                        if ("color_intensities".equals(attrName) || "hidden_intensity".equals(attrName)) {
                            continue;
                        }
                        json.addProperty(attrName, attr.getNodeValue());
                    }

                    final PatternPaletteInfo.PatternPaletteExtra paletteExtra = new PatternPaletteInfo.PatternPaletteExtra(json, false);
                    final PatternPaletteInfo patternColorRecord = new PatternPaletteInfo(
                            patternGUID,
                            paletteGUID,
                            sourceType.name(),
                            colorCount,
                            colorIntensities,
                            "",
                            hiddenIntensity,
                            paletteExtra);

                    data.skuPatterns.get(paletteGUID).add(patternColorRecord);
                }
            }

            if (paletteSupportedPatterns.getLength() > 0) {
                final NodeList itemPatternNodes = ((Element) paletteSupportedPatterns.item(0)).getElementsByTagName("pattern");
                for (int y = 0; y < itemPatternNodes.getLength(); ++y) {
                    final Element pattern = (Element) itemPatternNodes.item(y);
                    // Each supported pattern must contain a color_references element. This is read
                    // before the empty-guid check, so a missing element ends the whole parse even
                    // for entries that would be skipped.
                    final Element e = (Element) pattern.getElementsByTagName("color_references").item(0);
                    final NodeList colorRefNodes = e.getElementsByTagName("color_reference");
                    final String patternGUID = pattern.getAttribute("pattern_guid");
                    final String thickness = pattern.getAttribute("thickness");
                    final String smoothness = pattern.getAttribute("smoothness");
                    if (TextUtils.isEmpty(patternGUID)) {// skip this entry without pattern guid provided
                        continue;
                    }
                    String paletteColorIndices = "", colorIntensities = "", shineIntensityString = "", ombreRange = "", ombreLineOffset = "", coloringSection = "", colorUnderEyeIntensity = "", coverageLevel = "";
                    // Reference values are joined with ", " in document order. For example,
                    // references with palette indices 0 and 2 give "0, 2". Every other attribute
                    // is joined the same way, with "" for absent values.
                    for (int k = 0; k < colorRefNodes.getLength(); k++) {
                        final Element color = (Element) colorRefNodes.item(k);
                        //loop to keep color value in order
                        paletteColorIndices = paletteColorIndices + (k == 0 ? "" : ", ") + color.getAttribute("palette_color_index");
                        colorIntensities = colorIntensities + (k == 0 ? "" : ", ") + color.getAttribute("color_intensity");
                        shineIntensityString = shineIntensityString + (k == 0 ? "" : ", ") + color.getAttribute("shine_intensity");
                        ombreRange = ombreRange + (k == 0 ? "" : ", ") + color.getAttribute("ombre_range");
                        ombreLineOffset = ombreLineOffset + (k == 0 ? "" : ", ") + color.getAttribute("ombre_line_offset");
                        coloringSection = coloringSection + (k == 0 ? "" : ", ") + color.getAttribute("coloring_section");
                        colorUnderEyeIntensity = colorUnderEyeIntensity + (k == 0 ? "" : ", ") + color.getAttribute("color_under_eye_intensity");
                        coverageLevel = coverageLevel + (k == 0 ? "" : ", ") + color.getAttribute("coverage_level");

                    }

                    final JsonObject json = new JsonObject();
                    json.addProperty("thickness", thickness);
                    json.addProperty("smoothness", smoothness);
                    json.addProperty("shine_intensities", shineIntensityString);
                    json.addProperty("ombre_range", ombreRange);
                    json.addProperty("ombre_line_offset", ombreLineOffset);
                    json.addProperty("coloring_section", coloringSection);
                    json.addProperty("color_under_eye_intensity", colorUnderEyeIntensity);
                    json.addProperty("coverage_level", coverageLevel);

                    final PatternPaletteInfo.PatternPaletteExtra paletteExtra = new PatternPaletteInfo.PatternPaletteExtra(json, false);
                    PatternPaletteInfo patternColorRecord = new PatternPaletteInfo(
                            patternGUID,
                            paletteGUID,
                            paletteColorIndices,
                            sourceType.name(),
                            colorCount,
                            colorIntensities,
                            "",
                            "",
                            paletteExtra);
                    data.skuPatterns.get(paletteGUID).add(patternColorRecord);
                }
            }

            final String transparency = p.getAttribute("transparency");
            final String light = p.getAttribute("light");
            final String diffuse = p.getAttribute("diffuse");
            final String reflection = p.getAttribute("reflection");
            final String contrast = p.getAttribute("contrast");
            final String roughness = p.getAttribute("roughness");
            final String finishType = p.getAttribute("finish_type");
            final Finish finish = new Finish.FinishBuilder()
                    .setTransparency(transparency)
                    .setLight(light)
                    .setDiffuse(diffuse)
                    .setRoughness(roughness)
                    .setReflection(reflection)
                    .setFinishType(finishType)
                    .setContrast(contrast)
                    .build();
            final String nameJSONString = extractLookName(nameNodes).toString();
            final String sourceTypeStr = sourceType.name();
            final boolean isDownload = sourceType == YMKPrimitiveData.SourceType.DOWNLOAD;
            // The palette thumbnail gets the base path but no version conversion.
            final String thumbnail = withBasePath(p.getAttribute("thumbnail"));
            final String skuNumber = p.getAttribute("color_number");
            final String patch = p.getAttribute("subtype");
            final String finishString = GsonHelper.GSON_NO_EMPTY_STRING.toJson(finish);

            // The record is added last, after all its color infos and links, keyed by the palette
            // guid and pointing at the generated set guid.
            final ColorSetRecord record = new ColorSetRecord(
                    paletteGUID,
                    colorSetGUID,
                    colorCount,
                    nameJSONString,
                    thumbnail,
                    sourceTypeStr,
                    makeupVersion,
                    isDownload,
                    skuGuid,
                    itemPattern,
                    skuNumber,
                    patch,
                    finishString
            );
            data.colorSetRecords.add(record);
        }
    }

    /**
     * Checks only color set records parsed in this run, not the database.
     */
    private boolean hasColor(String colorGuid) {
        return findColor(colorGuid) != null;
    }

    /**
     * Linear search over pattern entries added so far. A pattern appears only once parsePattern
     * has passed its resource checks.
     */
    private PatternEntry findLook(String lookGuid) {
        for (PatternEntry record : result.builder.patterns) {
            if (record.getGuid().equals(lookGuid)) {
                return record;
            }
        }
        return null;
    }

    private boolean hasLook(String lookGUID) {
        return findLook(lookGUID) != null;
    }

    private String withBasePath(String relativePath) {
        // Null or empty input gives "" instead of the bare base path, so absent attributes stay
        // recognizable as empty. For example, "/data/t/" plus "m/a.png" gives "/data/t/m/a.png".
        return !TextUtils.isEmpty(relativePath) ? basePath + relativePath : "";
    }

    /**
     * Parse all contents of the tree rooted at the given makeup Xml file tree.
     */
    protected final void parse(LookMetadata lookMetadata, SkuMetadata sku) {
        InputStream in = null;
        try {

            if (filePath.indexOf("assets://") == 0) {
                in = Globals.getInstance().getAssets().open(filePath.substring("assets://".length()));
            } else {
                in = new FileInputStream(filePath);
            }
            final DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document document = documentBuilder.parse(in);

            // normalize merges adjacent text nodes, so getTextContent returns one string per
            // element.
            document.getDocumentElement().normalize();

            // Only the first makeup element is used as the root.
            final Element makeupNode = (Element) document.getElementsByTagName("makeup").item(0);

            // The version always comes from TemplateUtils.MAKEUP_VERSION, not from the file. It
            // controls thumbnail conversion and the version stored on records.
            float makeupVersion = TemplateUtils.MAKEUP_VERSION;
            // A file without a makeup root is read as a single pattern file. Its first pattern is
            // parsed under the category given by the SKU metadata, and no other section is read.
            if (makeupNode == null) {
                // a file holding a single pattern
                final NodeList patternList = document.getElementsByTagName("pattern");
                final Element makeupNode2 = (Element) patternList.item(0);
                parsePattern(sku.type, makeupNode2, makeupVersion);
            }
            if (makeupNode == null) {
                return;
            }
            // process all assets
            for (String keyString : TemplateConsts.FEATURE_TYPE_TAG_NAMES) {
                final NodeList keyList = makeupNode.getElementsByTagName(keyString);

                if (keyList.getLength() != 0) {
                    final Element keyElement = (Element) keyList.item(0);
                    parseChildNodes(keyString, keyElement, makeupVersion);
                }
            }

            // Process the presets.
            final NodeList allPresets = makeupNode.getElementsByTagName("preset");
            parseLooks(lookMetadata, allPresets, makeupVersion);
            // Must run after parseLooks, because it reads the color set records and pattern links
            // that effects may add.
            resolveReferences();
            // Process the localization tables
            final NodeList allLocalization = makeupNode.getElementsByTagName("Translation");
            parseLocalizations(allLocalization);

        } catch (Throwable e) {
            Log.wtf(LOG_TAG, "TemplateParser.parse()", e);
            result.error = e;
        } finally {
            IO.closeNoThrow(in);
        }
    }

}
