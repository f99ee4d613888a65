/*
 * Turns one item template into rows on a TemplateUtils.TemplateBuilder: a PatternEntry, its
 * MaskInfo and TattooMaskInfo rows, ColorInfo rows for colored masks, and palette rows. parse
 * asserts it is on a worker thread, then maps each resource name in the template to a local path
 * through the DownloadContext's component map, checks that the files it needs exist, and packs
 * mask attributes into JSON strings. The nested types mirror the template's sections, and
 * MaskProperties is a copy of a generic JSON mask whose paths can be rewritten. When a file check
 * fails or the thumbnail is missing, the masks and the entry are held back and
 * ComponentDownloader.addPatternComponent is called instead. The private helpers at the end look
 * for occluder files inside a resolved directory.
 */
package com.renvivel.perfectlib.ph.template.attribute;

import android.text.TextUtils;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.tattooMask.TattooMaskInfo;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadContext;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourceDownloadSpec;
import com.renvivel.perfectlib.ph.template.MaskInfo;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemTemplateParser
{
    /**
     * Shared instance built by the private constructor, so every String field is "" and every list
     * is empty; parse on it walks only empty sections.
     */
    public static final ItemTemplateParser INSTANCE = new ItemTemplateParser();

    /**
     * Editable copy of one cube eyewear frame's JSON attributes. parse uses it to swap resource
     * names for local paths and then serializes the whole object as the mask's attribute JSON.
     */
    public static final class MaskProperties
    {
        /**
         * A separate JsonObject owned by this wrapper, so setValue changes stay here and never
         * reach the template's own mask object.
         */
        private final JsonObject properties = new JsonObject();

        public MaskProperties(final JsonObject properties)
        {
            // Keys that begin with "attr_" lose that five-character prefix, so "attr_front_src" is
            // stored as "front_src", which is the form parse passes to getValue. Other keys are
            // copied unchanged. If both "attr_x" and "x" are present, JsonObject.add replaces, so
            // whichever comes later in iteration order wins.
            for (Map.Entry<String, JsonElement> entry : properties.entrySet())
            {
                final String key = entry.getKey();
                if (key.startsWith("attr_"))
                {
                    // deepCopy keeps nested arrays or objects apart from the source, so later
                    // edits to either side do not affect the other.
                    this.properties.add(key.substring(5), entry.getValue().deepCopy());
                }
                else
                {
                    this.properties.add(key, entry.getValue().deepCopy());
                }
            }
        }

        /**
         * An absent key gives "", which lets callers pass the result straight to TextUtils.isEmpty
         * checks. A JSON null is stored as a JsonNull element, not as Java null, so it goes to
         * getAsString and is not treated as absent.
         */
        public String getValue(final String key)
        {
            final JsonElement element = this.properties.get(key);

            if (element != null)
            {
                return element.getAsString();
            }
            else
            {
                return "";
            }
        }

        /**
         * addProperty replaces any value already under the key. parse uses it to overwrite each
         * path attribute after reading it.
         */
        public void setValue(final String key, final String value)
        {
            this.properties.addProperty(key, value);
        }

        @Override
        public String toString()
        {
            // This text becomes the attribute JSON of the cube eyewear MaskInfo, so it reflects
            // every setValue made before the call.
            return GsonHelper.GSON_NO_EMPTY_STRING.toJson(this.properties);
        }
    }

    /**
     * One image-mask section. parse turns each of its MaskEntry items into a MaskInfo numbered by
     * its 1-based position in this list.
     */
    public static final class PatternMask
    {
        /**
         * Empty by default, so parse's inner loop over it runs zero times unless a list is set.
         */
        public final List<MaskEntry> mask = Collections.emptyList();

        private PatternMask()
        {
        }
    }

    /**
     * Cube eyewear masks are kept as raw JsonObjects because parse reads them by key through
     * MaskProperties instead of through fixed fields.
     */
    public static final class PatternMaskCubeEyewear
    {
        public final List<JsonObject> mask = Collections.emptyList();

        private PatternMaskCubeEyewear()
        {
        }

        /**
         * Each call wraps a fresh copy, so edits made to one returned MaskProperties do not show
         * in the next call for the same index. An index outside the list makes List.get throw.
         */
        public MaskProperties getFrame(final int index)
        {
            final JsonObject properties = this.mask.get(index);
            return new MaskProperties(properties);
        }
    }

    public static final class PatternMaskReal3D
    {
        public final List<JsonObject> mask = Collections.emptyList();

        private PatternMaskReal3D()
        {
        }
    }

    /**
     * Tattoo entries become TattooMaskInfo rows, not MaskInfo rows. Only their src file is
     * checked.
     */
    public static final class TattooMask
    {
        public final List<MaskEntry> mask = Collections.emptyList();

        private TattooMask()
        {
        }
    }

    /**
     * Colored-mask entries carry a color list. parse creates one ColorInfo per color, and every
     * ColorInfo of an entry shares one generated id with that entry's MaskInfo.
     */
    public static final class ColoredMask
    {
        public final List<MaskEntry> mask = Collections.emptyList();

        private ColoredMask()
        {
        }
    }

    /**
     * parse keeps the attr_type of the last element in eyebrow_mode as the pattern's brow mode.
     */
    public static final class EyebrowMode
    {
        public final String attr_type;

        private EyebrowMode()
        {
            attr_type = "";
        }
    }

    /**
     * parse keeps the attr_type of the last element in eyebrow_mode_3d as the 3D brow mode.
     */
    public static final class EyebrowMode3d
    {
        public final String attr_type;

        private EyebrowMode3d()
        {
            attr_type = "";
        }
    }

    /**
     * parse keeps the attr_type of the last element in lipstick_profile as the lipstick mode.
     */
    public static final class LipstickProfile
    {
        public final String attr_type;

        private LipstickProfile()
        {
            attr_type = "";
        }
    }

    /**
     * parse appends every PaletteColor of every Palette, in list order, to one palette list kept
     * under the pattern guid.
     */
    public static final class Palette
    {
        public final List<PaletteColor> palette_guid = Collections.emptyList();

        private Palette()
        {
        }
    }

    /**
     * inner_text becomes the palette guid. attr_color_intensities is a comma-separated string
     * whose piece count becomes the default intensity, and attr_radius is passed through as is.
     */
    public static final class PaletteColor
    {
        public final String attr_color_intensities;
        public final String attr_radius;
        public final String inner_text;

        private PaletteColor()
        {
            attr_color_intensities = "";
            attr_radius = "";
            inner_text = "";
        }
    }

    /**
     * The pattern guid. parse uses it as the owner of every mask and palette row and as the first
     * argument of each getLocalPath call.
     */
    public final String attr_guid;
    public final String attr_patternGuid;
    public final String attr_itemZIP;
    /**
     * A component key, not a path. parse resolves it and puts a fixed marker in its place when the
     * result is empty.
     */
    public final String attr_thumbnail;
    /**
     * Added to builder.skuGuids only when non-empty, and always passed unchanged to the
     * PatternEntry.
     */
    public final String attr_sku_guid;
    /**
     * An empty value means EDIT; any other value is mapped through TemplateCodec.EditMode.of.
     */
    public final String attr_supported_mode;
    public final String attr_texture_supported_mode;
    /**
     * Only the first element is read for the pattern name.
     */
    public final List<MultiLangText> name = Collections.emptyList();
    public final List<PatternMask> pattern_mask = Collections.emptyList();
    public final List<PatternMaskCubeEyewear> pattern_mask_cube_eyewear = Collections.emptyList();
    public final List<PatternMaskReal3D> pattern_mask_real_3D = Collections.emptyList();
    public final List<TattooMask> tattoo_mask = Collections.emptyList();
    public final List<ColoredMask> colored_mask = Collections.emptyList();
    public final List<EyebrowMode> eyebrow_mode = Collections.emptyList();
    public final List<EyebrowMode3d> eyebrow_mode_3d = Collections.emptyList();
    public final List<LipstickProfile> lipstick_profile = Collections.emptyList();
    public final String attr_wig_model_mode;
    public final String attr_wig_coloring_mode;
    public final String attr_hidden_in_room;
    public final String attr_face_art_layer2;
    /**
     * Flattened by parse into one ordered palette list per pattern guid.
     */
    public final List<Palette> palettes = Collections.emptyList();
    public final String attr_type;
    public final String attr_ombre_range;
    public final String attr_ombre_line_offset;
    public final String attr_width_enlarge;
    public final String attr_upper_enlarge;
    public final String attr_lower_enlarge;
    public final String attr_transparency;
    public final String attr_light;
    public final String attr_reflection;
    public final String attr_contrast;
    public final String attr_roughness;
    public final String attr_finish_type;
    public final String attr_texture_mode;
    public final String attr_color;

    public final String attr_tip_ratio_thumb;
    public final String attr_tip_ratio_fore;
    public final String attr_tip_ratio_middle;
    public final String attr_tip_ratio_ring;
    public final String attr_tip_ratio_little;
    public final String attr_shimmer_opacity;
    public final String attr_textured_granularity;
    public final String attr_shimmer_granularity;
    public final String attr_fullness;
    public final String attr_wrinkless;

    /**
     * Every String attribute starts as "" and every list as an empty list, which parse treats the
     * same as an attribute that is not given.
     */
    private ItemTemplateParser()
    {
        attr_guid = "";
        attr_patternGuid = "";
        attr_itemZIP = "";
        attr_thumbnail = "";
        attr_sku_guid = "";
        attr_supported_mode = "";
        attr_texture_supported_mode = "";
        attr_wig_model_mode = "";
        attr_wig_coloring_mode = "";
        attr_hidden_in_room = "";
        attr_face_art_layer2 = "";
        attr_type = "";
        attr_ombre_range = "";
        attr_ombre_line_offset = "";
        attr_width_enlarge = "";
        attr_upper_enlarge = "";
        attr_lower_enlarge = "";
        attr_transparency = "";
        attr_light = "";
        attr_reflection = "";
        attr_contrast = "";
        attr_roughness = "";
        attr_finish_type = "";
        attr_texture_mode = "";
        attr_color = "";
        attr_tip_ratio_thumb = "";
        attr_tip_ratio_fore = "";
        attr_tip_ratio_middle = "";
        attr_tip_ratio_ring = "";
        attr_tip_ratio_little = "";
        attr_shimmer_opacity = "";
        attr_textured_granularity = "";
        attr_shimmer_granularity = "";
        attr_fullness = "";
        attr_wrinkless = "";
    }

    /**
     * A flat union of the attributes that any mask kind can carry. Image masks copy most of them
     * into JSON. Tattoo masks use the eye and brow box plus side, position, blend mode and
     * intensity. Colored masks use the frame anchors, secondsrc and the 3D brow set.
     */
    public static final class MaskEntry
    {
        public final String attr_src;
        public final String attr_imagesrc;
        public final String attr_shapesrc;
        public final String attr_eyebottom;
        public final String attr_eyeleft;
        public final String attr_eyeright;
        public final String attr_eyetop;
        public final String attr_eyeshadowside;
        public final String attr_blend_mode;
        public final String attr_intensity;
        public final String attr_side;
        public final String attr_position;
        public final String attr_defaultcolorguid;
        public final String attr_modelanchorlefteye;
        public final String attr_modelanchorleftface;
        public final String attr_modelanchorrighteye;
        public final String attr_modelanchorrightface;
        public final String attr_wigshadowstrength;
        public final String attr_basicbrowhead;
        public final String attr_basicbrowtail;
        public final String attr_basicbrowtop;
        public final String attr_basiceyehead;
        public final String attr_basiceyetail;
        public final String attr_basiceyetop;
        public final String attr_browhead;
        public final String attr_browtail;
        public final String attr_browtop;
        public final String attr_modelanchorleft;
        public final String attr_modelanchorright;
        public final String attr_eyewearwidth;
        public final String attr_modelanchorlefttop;
        public final String attr_modelanchorleftbottom;
        public final String attr_modelanchorrighttop;
        public final String attr_modelanchorrightbottom;
        public final String attr_defaultcolor;
        public final String attr_secondsrc;
        public final String attr_thumbnail;
        /**
         * Color names for a colored mask; each is trimmed before it becomes a ColorInfo.
         */
        public final List<String> color = Collections.emptyList();
        public final String attr_hair_warping_strength;
        /**
         * This and the next two are component keys for a directory. glpf wins over obc, and obc
         * wins over obb.
         */
        public final String attr_obb_path;
        public final String attr_obc_path;
        public final String attr_glpf_path;
        /**
         * A file name, or a component key, for the occluder. Only its last path segment is used
         * when a directory is searched.
         */
        public final String attr_occluder_path;

        // 3d makeup mask
        public final String attr_browpositionx;
        public final String attr_browpositiony;
        public final String attr_browthickness;
        public final String attr_browcurvature;
        public final String attr_browdefinition;
        public final String attr_shapesrc3d;
        public final String attr_browhead3d;
        public final String attr_browtop3d;
        public final String attr_browtail3d;
        public final String attr_basicbrowhead3d;
        public final String attr_basicbrowtop3d;
        public final String attr_basicbrowtail3d;
        public final String attr_basiceyehead3d;
        public final String attr_basiceyetop3d;
        public final String attr_basiceyetail3d;
        public final String attr_oversizedratio;
        public final String attr_upperhead3d;
        public final String attr_uppermiddle3d;
        public final String attr_uppertail3d;
        public final String attr_lowerhead3d;
        public final String attr_lowermiddle3d;
        public final String attr_lowertail3d;
        public final String attr_feathersrc3d;
        public final String attr_browgoldenratio;
        public final String attr_browmatchthickness;
        public final String attr_browheadlocation;
        public final String attr_browtaillocation;

        public final String attr_front_src;
        public final String attr_front_left_anchor;
        public final String attr_front_right_anchor;
        public final String attr_front_scale;
        public final String attr_left_src;
        public final String attr_left_ear_anchor;
        public final String attr_left_front_anchor;
        public final String attr_left_side_degree;
        public final String attr_left_scale;
        public final String attr_right_src;
        public final String attr_right_ear_anchor;
        public final String attr_right_front_anchor;
        public final String attr_right_side_degree;
        public final String attr_right_scale;

        public final String attr_env_region_src;
        public final String attr_env_map_src;
        public final String attr_env_mode;
        public final String attr_env_tile;
        public final String attr_env_intensity;
        public final String attr_env_frame_src;
        public final String attr_env_frame_mode;
        public final String attr_env_frame_tile;
        public final String attr_env_frame_intensity;
        public final String attr_depth;
        public final String attr_eyewear_scale;
        public final String attr_frame_length;
        public final String attr_bridge_length;
        public final String attr_temple_length;
        public final String attr_frame_total_width;
        public final String attr_len_color_1;
        public final String attr_len_density_1;
        public final String attr_len_color_2;
        public final String attr_len_density_2;
        public final String attr_len_color_3;
        public final String attr_len_density_3;
        public final String attr_len_gradient_1;
        public final String attr_len_gradient_1_position;
        public final String attr_len_gradient_1_range;
        public final String attr_len_gradient_2;
        public final String attr_len_gradient_2_position;
        public final String attr_len_gradient_2_range;
        public final String attr_frame_opacity;
        public final String attr_enable_frame_opacity;
        public final String attr_left_anchor_position;
        public final String attr_right_anchor_position;

        // smooth face tracking parameters
        public final String attr_object_distance_ratio;
        public final String attr_is_rigid_body;
        public final String attr_object_distance_ratio_back;
        public final String attr_object_distance_ratio_palm;
        public final String attr_adaptive_rotate;

        /**
         * Same empty-string defaults as the outer class, so unset attributes reach maskJson as ""
         * rather than null.
         */
        private MaskEntry()
        {
            attr_src = "";
            attr_imagesrc = "";
            attr_shapesrc = "";
            attr_eyebottom = "";
            attr_eyeleft = "";
            attr_eyeright = "";
            attr_eyetop = "";
            attr_eyeshadowside = "";
            attr_blend_mode = "";
            attr_intensity = "";
            attr_side = "";
            attr_position = "";
            attr_defaultcolorguid = "";
            attr_modelanchorlefteye = "";
            attr_modelanchorleftface = "";
            attr_modelanchorrighteye = "";
            attr_modelanchorrightface = "";
            attr_wigshadowstrength = "";
            attr_basicbrowhead = "";
            attr_basicbrowtail = "";
            attr_basicbrowtop = "";
            attr_basiceyehead = "";
            attr_basiceyetail = "";
            attr_basiceyetop = "";
            attr_browhead = "";
            attr_browtail = "";
            attr_browtop = "";
            attr_modelanchorleft = "";
            attr_modelanchorright = "";
            attr_eyewearwidth = "";
            attr_modelanchorlefttop = "";
            attr_modelanchorleftbottom = "";
            attr_modelanchorrighttop = "";
            attr_modelanchorrightbottom = "";
            attr_defaultcolor = "";
            attr_secondsrc = "";
            attr_thumbnail = "";
            attr_hair_warping_strength = "";
            attr_obb_path = "";
            attr_obc_path = "";
            attr_glpf_path = "";
            attr_occluder_path = "";
            attr_browpositionx = "";
            attr_browpositiony = "";
            attr_browthickness = "";
            attr_browcurvature = "";
            attr_browdefinition = "";
            attr_shapesrc3d = "";
            attr_browhead3d = "";
            attr_browtop3d = "";
            attr_browtail3d = "";
            attr_basicbrowhead3d = "";
            attr_basicbrowtop3d = "";
            attr_basicbrowtail3d = "";
            attr_basiceyehead3d = "";
            attr_basiceyetop3d = "";
            attr_basiceyetail3d = "";
            attr_oversizedratio = "";
            attr_upperhead3d = "";
            attr_uppermiddle3d = "";
            attr_uppertail3d = "";
            attr_lowerhead3d = "";
            attr_lowermiddle3d = "";
            attr_lowertail3d = "";
            attr_feathersrc3d = "";
            attr_browgoldenratio = "";
            attr_browmatchthickness = "";
            attr_browheadlocation = "";
            attr_browtaillocation = "";
            attr_front_src = "";
            attr_front_left_anchor = "";
            attr_front_right_anchor = "";
            attr_front_scale = "";
            attr_left_src = "";
            attr_left_ear_anchor = "";
            attr_left_front_anchor = "";
            attr_left_side_degree = "";
            attr_left_scale = "";
            attr_right_src = "";
            attr_right_ear_anchor = "";
            attr_right_front_anchor = "";
            attr_right_side_degree = "";
            attr_right_scale = "";
            attr_env_region_src = "";
            attr_env_map_src = "";
            attr_env_mode = "";
            attr_env_tile = "";
            attr_env_intensity = "";
            attr_env_frame_src = "";
            attr_env_frame_mode = "";
            attr_env_frame_tile = "";
            attr_env_frame_intensity = "";
            attr_depth = "";
            attr_eyewear_scale = "";
            attr_frame_length = "";
            attr_bridge_length = "";
            attr_temple_length = "";
            attr_frame_total_width = "";
            attr_len_color_1 = "";
            attr_len_density_1 = "";
            attr_len_color_2 = "";
            attr_len_density_2 = "";
            attr_len_color_3 = "";
            attr_len_density_3 = "";
            attr_len_gradient_1 = "";
            attr_len_gradient_1_position = "";
            attr_len_gradient_1_range = "";
            attr_len_gradient_2 = "";
            attr_len_gradient_2_position = "";
            attr_len_gradient_2_range = "";
            attr_frame_opacity = "";
            attr_enable_frame_opacity = "";
            attr_left_anchor_position = "";
            attr_right_anchor_position = "";
            attr_object_distance_ratio = "";
            attr_is_rigid_body = "";
            attr_object_distance_ratio_back = "";
            attr_object_distance_ratio_palm = "";
            attr_adaptive_rotate = "";
        }
    }

    /**
     * Uses DownloadContext.EMPTY, so every resource name is looked up in that context's component
     * map rather than in one given by the caller.
     */
    public final TemplateUtils.TemplateBuilder parse(final TemplateUtils.TemplateBuilder templateBuilder,
            final YMKPrimitiveData.SourceType sourceType,
            final String dirPath,
            final float averageBrightness) throws JSONException
    {
        return parse(this, templateBuilder, sourceType, dirPath, averageBrightness, DownloadContext.EMPTY);
    }

    /**
     * Same as the overload above, but resource names are resolved through the caller's download
     * context.
     */
    public final TemplateUtils.TemplateBuilder parse(final TemplateUtils.TemplateBuilder templateBuilder,
            final YMKPrimitiveData.SourceType sourceType,
            final String dirPath,
            final float averageBrightness,
            final DownloadContext downloadContext) throws JSONException
    {
        return parse(this, templateBuilder, sourceType, dirPath, averageBrightness, downloadContext);
    }

    /**
     * The fields of object drive the whole parse. Results are only appended to the builder, so one
     * builder can gather several templates across calls.
     */
    private static TemplateUtils.TemplateBuilder parse(final ItemTemplateParser object,
            final TemplateUtils.TemplateBuilder templateBuilder,
            final YMKPrimitiveData.SourceType sourceType,
            final String dirPath,
            final float averageBrightness,
            DownloadContext downloadContext) throws JSONException
    {

        // The body checks files and lists directories, so the thread check comes before any state
        // is touched.
        Threads.assertWorkerThread();

        // With a null builder a fresh one is made and returned; otherwise the caller's builder is
        // filled and returned.
        final TemplateUtils.TemplateBuilder builder = templateBuilder != null ? templateBuilder : new TemplateUtils.TemplateBuilder();

        if (!TextUtils.isEmpty(object.attr_sku_guid))
        {
            builder.skuGuids.add(object.attr_sku_guid);
        }

        final String patternGuid = object.attr_guid;
        // An empty supported mode defaults to EDIT. Any other value goes through
        // EditMode.of and is stored by its enum name.
        final String supportedMode = !TextUtils.isEmpty(object.attr_supported_mode) //
                ? TemplateCodec.EditMode.of(object.attr_supported_mode).name() //
                : TemplateCodec.EditMode.EDIT.name();

        // Each template resource name is looked up here. A name that is not in the map passes null
        // to getLocalPath, and the file checks below then test whatever path that gives.
        final Map<String, ResourceDownloadSpec> components = downloadContext.components;

        final String thumbnailPath = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(object.attr_thumbnail));

        final String textureSupportedMode = object.attr_texture_supported_mode;

        final String hidden_in_room = object.attr_hidden_in_room;

        // Masks are collected locally and added to the builder only at the end, after every check
        // has passed.
        final List<MaskInfo> maskInfoList = new ArrayList<>();
        final List<TattooMaskInfo> tattooMaskInfoList = new ArrayList<>();
        // Reused by the image, tattoo and colored loops; it holds no state that carries from one
        // entry to the next.
        MaskEntry maskEntry;
        String patternNameText = "";
        // toLocalizedJson of the first name entry becomes the pattern's name text. With no names
        // the text stays "".
        if (!MoreCollections.isEmpty(object.name))
        {
            final MultiLangText select = object.name.get(0);
            patternNameText = MultiLangText.toLocalizedJson(select).toString();
        }

        // Both default-color values are overwritten by each image mask that passes its file check,
        // so the last such mask decides them.
        String patternDefaultColorHex = "";
        String patternDefaultColorGuid = "";
        // Bitwise OR of the position bits of every image mask reached. If two masks report 1 and
        // 2, the result is 3.
        int patternPositions = 0x0000;

        // parse image masks and pack them into MaskInfo
        boolean checkPassed = true;
// The label lets a failed check leave both loops at once. checkPassed is shared with the later
// sections, whose outer loops break on their first pass once it is false.
again:
        for (final PatternMask patternMask : object.pattern_mask)
        {
            if (!checkPassed)
            {
                break;
            }
            // i starts at 0 for each PatternMask, so mask numbers ("1", "2", ...) start again in
            // every section.
            for (int i = 0; i < patternMask.mask.size(); i++)
            {
                maskEntry = patternMask.mask.get(i);
                final String attr_src = maskEntry.attr_src;
                // src and imagesrc are resolved here, but only checked further down, and only when
                // their names are non-empty.
                final String src = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(attr_src));
                final String attr_imagesrc = maskEntry.attr_imagesrc;
                final String imagesrc = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(attr_imagesrc));
                // Picks the directory key by priority. For example, an empty glpf with obc "a"
                // gives "a". When both glpf and obc are empty, obb is used even if it is empty
                // too.
                final String dirname = !TextUtils.isEmpty(maskEntry.attr_glpf_path) ? maskEntry.attr_glpf_path : //
                        !TextUtils.isEmpty(maskEntry.attr_obc_path) ? maskEntry.attr_obc_path : maskEntry.attr_obb_path;
                final String internalDirPath = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(dirname));
                // The first .obb in that directory whose name differs, ignoring case, from the
                // occluder's file name. The result is "" when there is no directory.
                final String resolvedOccluderPath = findObbFile(internalDirPath, maskEntry.attr_occluder_path);
                // When the occluder name is itself a component key, its resolved path is used.
                // Otherwise the directory is searched for a file with the same name, ignoring
                // case.
                final String resolvedOccluderCompPath = components.containsKey(maskEntry.attr_occluder_path) //
                        ? ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_occluder_path)) //
                        : findMatchingFile(internalDirPath, maskEntry.attr_occluder_path);

                // Handle patternPosition
                final TemplateConsts.PatternPosition patternPosition = TemplateConsts.PatternPosition.of(maskEntry.attr_position);
                // The position bits are ORed in before the file check, so an entry that then fails
                // still adds its bits.
                patternPositions |= patternPosition.getPosition();

                // A file is required only when its name is given: an empty attr_src or
                // attr_imagesrc skips that check, while a given name whose local file is missing
                // fails the whole pattern.
                if ((!TextUtils.isEmpty(attr_src) && !TemplateUtils.fileExists(src)) || //
                        (!TextUtils.isEmpty(attr_imagesrc) && !TemplateUtils.fileExists(imagesrc)))
                {
                    checkPassed = false;
                    // Leaves both loops. Masks already collected are dropped at the commit step,
                    // because checkPassed is now false.
                    break again;
                }

                patternDefaultColorHex = maskEntry.attr_defaultcolor;
                patternDefaultColorGuid = maskEntry.attr_defaultcolorguid;

                final JSONObject maskJson = new JSONObject();
                // The hair warping strength, converted to an int by TemplateConsts.atoi, travels
                // as the MaskInfo's last argument.
                int wig_version_index = TemplateConsts.atoi(maskEntry.attr_hair_warping_strength);

                // Keys are the attribute names without "attr_". Plain values are copied as raw
                // strings, while the path values below are resolved and wrapped by
                // TemplatePaths.toJSONArray.
                maskJson.put("position", maskEntry.attr_position);

                maskJson.put("eyeleft", maskEntry.attr_eyeleft);
                maskJson.put("eyetop", maskEntry.attr_eyetop);
                maskJson.put("eyeright", maskEntry.attr_eyeright);
                maskJson.put("eyebottom", maskEntry.attr_eyebottom);
                maskJson.put("eyeshadowside", maskEntry.attr_eyeshadowside);

                // shapesrc, shapesrc3d, feathersrc3d and secondsrc are component keys, so they are
                // resolved to local paths here, unlike the plain numeric and anchor strings.
                maskJson.put("shapesrc", TemplatePaths.toJSONArray(ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_shapesrc))));

                maskJson.put("browhead", maskEntry.attr_browhead);
                maskJson.put("browtop", maskEntry.attr_browtop);
                maskJson.put("browtail", maskEntry.attr_browtail);

                maskJson.put("basicbrowhead", maskEntry.attr_basicbrowhead);
                maskJson.put("basicbrowtop", maskEntry.attr_basicbrowtop);
                maskJson.put("basicbrowtail", maskEntry.attr_basicbrowtail);

                maskJson.put("basiceyehead", maskEntry.attr_basiceyehead);
                maskJson.put("basiceyetop", maskEntry.attr_basiceyetop);
                maskJson.put("basiceyetail", maskEntry.attr_basiceyetail);

                maskJson.put("shapesrc3d", TemplatePaths.toJSONArray(ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_shapesrc3d))));

                maskJson.put("browhead3d", maskEntry.attr_browhead3d);
                maskJson.put("browtop3d", maskEntry.attr_browtop3d);
                maskJson.put("browtail3d", maskEntry.attr_browtail3d);

                maskJson.put("browpositionx", maskEntry.attr_browpositionx);
                maskJson.put("browpositiony", maskEntry.attr_browpositiony);
                maskJson.put("browthickness", maskEntry.attr_browthickness);
                maskJson.put("browcurvature", maskEntry.attr_browcurvature);
                maskJson.put("browdefinition", maskEntry.attr_browdefinition);
                maskJson.put("oversizedratio", maskEntry.attr_oversizedratio);
                maskJson.put("upperhead3d", maskEntry.attr_upperhead3d);
                maskJson.put("uppermiddle3d", maskEntry.attr_uppermiddle3d);
                maskJson.put("uppertail3d", maskEntry.attr_uppertail3d);
                maskJson.put("lowerhead3d", maskEntry.attr_lowerhead3d);
                maskJson.put("lowermiddle3d", maskEntry.attr_lowermiddle3d);
                maskJson.put("lowertail3d", maskEntry.attr_lowertail3d);
                maskJson.put("feathersrc3d", TemplatePaths.toJSONArray(ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_feathersrc3d))));
                maskJson.put("browgoldenratio", maskEntry.attr_browgoldenratio);
                maskJson.put("browmatchthickness", maskEntry.attr_browmatchthickness);
                maskJson.put("browheadlocation", maskEntry.attr_browheadlocation);
                maskJson.put("browtaillocation", maskEntry.attr_browtaillocation);

                // Texture mask
                maskJson.put("imagesrc", TemplatePaths.toJSONArray(imagesrc));

                // Frame
                maskJson.put("modelanchorleft", maskEntry.attr_modelanchorleft);
                maskJson.put("modelanchorright", maskEntry.attr_modelanchorright);
                maskJson.put("modelanchorlefttop", maskEntry.attr_modelanchorlefttop);
                maskJson.put("modelanchorleftbottom", maskEntry.attr_modelanchorleftbottom);
                maskJson.put("modelanchorrighttop", maskEntry.attr_modelanchorrighttop);
                maskJson.put("modelanchorrightbottom", maskEntry.attr_modelanchorrightbottom);
                maskJson.put("eyewearwidth", maskEntry.attr_eyewearwidth);
                maskJson.put("secondsrc", TemplatePaths.toJSONArray(ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_secondsrc))));

                // Wig
                maskJson.put("modelanchorlefteye", maskEntry.attr_modelanchorlefteye);
                maskJson.put("modelanchorrighteye", maskEntry.attr_modelanchorrighteye);
                maskJson.put("modelanchorleftface", maskEntry.attr_modelanchorleftface);
                maskJson.put("modelanchorrightface", maskEntry.attr_modelanchorrightface);
                maskJson.put("wigshadowstrength", maskEntry.attr_wigshadowstrength);

                // smooth face tracking parameter
                maskJson.put("object_distance_ratio", maskEntry.attr_object_distance_ratio);
                maskJson.put("is_rigid_body", maskEntry.attr_is_rigid_body);
                maskJson.put("object_distance_ratio_back", maskEntry.attr_object_distance_ratio_back);
                maskJson.put("object_distance_ratio_palm", maskEntry.attr_object_distance_ratio_palm);
                maskJson.put("adaptive_rotate", maskEntry.attr_adaptive_rotate);

                // An image mask has one source path, an empty thumbnail list, an empty color id,
                // the two resolved occluder paths and the wig version index.
                final MaskInfo maskInfo = new MaskInfo(patternGuid, //
                        String.valueOf(i + 1), //
                        Collections.singletonList(src), //
                        maskJson.toString(), //
                        Collections.singletonList(""), //
                        "", //
                        Collections.singletonList(resolvedOccluderPath), //
                        Collections.singletonList(resolvedOccluderCompPath), //
                        wig_version_index);

                // Kept in file order; eyewear and colored masks are added after all image masks.
                maskInfoList.add(maskInfo);
            }
        }

        // parse cube eyewear masks and pack them into MaskInfo
        for (final PatternMaskCubeEyewear maskEyewear : object.pattern_mask_cube_eyewear)
        {
            // Once an earlier section or frame has failed, this loop stops on its first pass.
            if (!checkPassed)
            {
                break;
            }
            // Frames are numbered from 1 within each eyewear section, like image masks.
            for (int i = 0; i < maskEyewear.mask.size(); i++)
            {
                // Get frame and replace resource file path
                final MaskProperties frame = maskEyewear.getFrame(i);

                // Check that every referenced image exists
                if (isMaskFileMissing(patternGuid, components, frame.getValue("front_src")) || //
                        isMaskFileMissing(patternGuid, components, frame.getValue("left_src")) || //
                        isMaskFileMissing(patternGuid, components, frame.getValue("right_src")) || //
                        isMaskFileMissing(patternGuid, components, frame.getValue("env_region_src")) || //
                        isMaskFileMissing(patternGuid, components, frame.getValue("env_map_src")) || //
                        isMaskFileMissing(patternGuid, components, frame.getValue("env_frame_src")))
                {
                    // Only the named files are checked; an empty name counts as not missing (see
                    // isMaskFileMissing).
                    checkPassed = false;
                    // Exits only the inner loop; the guard at the top of the outer loop ends the
                    // section.
                    break;
                }

                // Replace relative path and json string
                final String frontSrc = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(frame.getValue("front_src")));
                // The resolved front image also serves as the MaskInfo's source path, so it is
                // kept in a local as well.
                frame.setValue("front_src", frontSrc);
                // Each getValue reads the original name before setValue overwrites it, so every
                // lookup uses the template's key, not a path that was already resolved.
                frame.setValue("left_src", ResourceDownloadSpec.getLocalPath(patternGuid, components.get(frame.getValue("left_src"))));
                frame.setValue("right_src", ResourceDownloadSpec.getLocalPath(patternGuid, components.get(frame.getValue("right_src"))));
                frame.setValue("env_region_src", ResourceDownloadSpec.getLocalPath(patternGuid, components.get(frame.getValue("env_region_src"))));
                frame.setValue("env_map_src", ResourceDownloadSpec.getLocalPath(patternGuid, components.get(frame.getValue("env_map_src"))));
                frame.setValue("env_frame_src", ResourceDownloadSpec.getLocalPath(patternGuid, components.get(frame.getValue("env_frame_src"))));

                // Eyewear frames have no occluders and no wig index, so both occluder lists are
                // empty and -1 is passed.
                final MaskInfo maskInfo = new MaskInfo(patternGuid, //
                        String.valueOf(i + 1), //
                        Collections.singletonList(frontSrc), //
                        frame.toString(), //
                        Collections.singletonList(""), //
                        "", //
                        Collections.<String>emptyList(), //
                        Collections.<String>emptyList(), //
                        -1);

                maskInfoList.add(maskInfo);
            }
        }

        // Tattoo masks go into a separate list and end up in builder.tattooMaskInfos.
        for (final TattooMask tattooMask : object.tattoo_mask)
        {
            if (!checkPassed)
            {
                break;
            }
            for (int i = 0; i < tattooMask.mask.size(); i++)
            {
                maskEntry = tattooMask.mask.get(i);
                // Resolved even when attr_src is empty. The check below then requires the file to
                // exist either way.
                final String src = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_src));
                final JSONObject maskJson = new JSONObject();
                maskJson.put("eyeleft", maskEntry.attr_eyeleft);
                maskJson.put("eyetop", maskEntry.attr_eyetop);
                maskJson.put("eyeright", maskEntry.attr_eyeright);
                maskJson.put("eyebottom", maskEntry.attr_eyebottom);

                maskJson.put("browhead", maskEntry.attr_browhead);
                maskJson.put("browtop", maskEntry.attr_browtop);
                maskJson.put("browtail", maskEntry.attr_browtail);

                maskJson.put("side", maskEntry.attr_side);
                maskJson.put("position", maskEntry.attr_position);
                maskJson.put("blend_mode", maskEntry.attr_blend_mode);
                maskJson.put("intensity", maskEntry.attr_intensity);

                // Unlike image masks, the source must exist whether or not its name is given, and
                // the check runs only after the JSON has been built.
                if (!TemplateUtils.fileExists(src))
                {
                    checkPassed = false;
                    // Ends only this section's inner loop; the next outer pass breaks on
                    // checkPassed.
                    break;
                }

                // A tattoo row has one source path and the attribute JSON; its last two arguments
                // are empty strings.
                final TattooMaskInfo tattooMaskInfo = new TattooMaskInfo(patternGuid, //
                        String.valueOf(i + 1), //
                        Collections.singletonList(src), //
                        maskJson.toString(), //
                        "", //
                        "");

                tattooMaskInfoList.add(tattooMaskInfo);
            }
        }

        // Colored masks add ColorInfo rows straight to the builder, before the final commit
        // decision.
        for (final ColoredMask coloredMask : object.colored_mask)
        {
            if (!checkPassed)
            {
                break;
            }
            for (int i = 0; i < coloredMask.mask.size(); i++)
            {
                maskEntry = coloredMask.mask.get(i);
                final String src = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_src));
                final String attr_secondsrc = maskEntry.attr_secondsrc;
                // Resolved whether or not a second source is named; it is only used when
                // attr_secondsrc is non-empty.
                final String secondSrc = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_secondsrc));
                final String attr_thumbnail = maskEntry.attr_thumbnail;
                final String thumbnail = ResourceDownloadSpec.getLocalPath(patternGuid, components.get(attr_thumbnail));
                final JSONObject maskJson = new JSONObject();
                int wig_version_index = TemplateConsts.atoi(maskEntry.attr_hair_warping_strength);

                // Frame
                maskJson.put("modelanchorleft", maskEntry.attr_modelanchorleft);
                maskJson.put("modelanchorright", maskEntry.attr_modelanchorright);
                maskJson.put("modelanchorlefttop", maskEntry.attr_modelanchorlefttop);
                maskJson.put("modelanchorleftbottom", maskEntry.attr_modelanchorleftbottom);
                maskJson.put("modelanchorrighttop", maskEntry.attr_modelanchorrighttop);
                maskJson.put("modelanchorrightbottom", maskEntry.attr_modelanchorrightbottom);
                maskJson.put("eyewearwidth", maskEntry.attr_eyewearwidth);
                // With no secondsrc name, "" is wrapped instead of the resolved path.
                maskJson.put("secondsrc", TemplatePaths.toJSONArray(TextUtils.isEmpty(attr_secondsrc) ? "" : secondSrc));

                maskJson.put("browpositionx", maskEntry.attr_browpositionx);
                maskJson.put("browpositiony", maskEntry.attr_browpositiony);
                maskJson.put("browthickness", maskEntry.attr_browthickness);
                maskJson.put("browcurvature", maskEntry.attr_browcurvature);
                maskJson.put("browdefinition", maskEntry.attr_browdefinition);
                maskJson.put("oversizedratio", maskEntry.attr_oversizedratio);
                maskJson.put("upperhead3d", maskEntry.attr_upperhead3d);
                maskJson.put("uppermiddle3d", maskEntry.attr_uppermiddle3d);
                maskJson.put("uppertail3d", maskEntry.attr_uppertail3d);
                maskJson.put("lowerhead3d", maskEntry.attr_lowerhead3d);
                maskJson.put("lowermiddle3d", maskEntry.attr_lowermiddle3d);
                maskJson.put("lowertail3d", maskEntry.attr_lowertail3d);
                maskJson.put("feathersrc3d", TemplatePaths.toJSONArray(ResourceDownloadSpec.getLocalPath(patternGuid, components.get(maskEntry.attr_feathersrc3d))));
                maskJson.put("browgoldenratio", maskEntry.attr_browgoldenratio);
                maskJson.put("browmatchthickness", maskEntry.attr_browmatchthickness);
                maskJson.put("browheadlocation", maskEntry.attr_browheadlocation);
                maskJson.put("browtaillocation", maskEntry.attr_browtaillocation);

                // The primary source must exist; the second source is checked only when it is
                // named.
                if (!TemplateUtils.fileExists(src) || (!TextUtils.isEmpty(attr_secondsrc) && !TemplateUtils.fileExists(secondSrc)))
                {
                    checkPassed = false;
                    break;
                }

                final String jsonString = maskJson.toString();
                final List<String> colors = maskEntry.color;

                // One id for each mask entry, shared by all of its ColorInfo rows and its
                // MaskInfo, which is how the rows are linked.
                final String resolvedColorId = TemplateUtils.generateGuid();

                // An empty color list still gives a MaskInfo carrying the id, but no ColorInfo.
                for (final String colorName : colors)
                {
                    // Built with the same fixed arguments for each color, so every ColorInfo of
                    // this mask carries identical extra data.
                    final String extraDataStr = YMKPrimitiveData.MakeupColor.ExtraData.toJSON("", //
                            "", //
                            "-1", //
                            "-1", //
                            "", //
                            "-1", //
                            null, //
                            "", //
                            "", //
                            "", //
                            "-1", //
                            "-1", //
                            "-1", //
                            "-1", //
                            "-1", //
                            "-1", //
                            "-1", //
                            "" //
                    ).toString();

                    // Added to builder.colorInfos at once, so these rows stay even if a later mask
                    // check fails and the masks are dropped.
                    final ColorInfo colorInfo = new ColorInfo(resolvedColorId, //
                            dirPath, //
                            colorName.trim(), //
                            "-1", //
                            sourceType.name(), //
                            extraDataStr, //
                            "", //
                            ""); //
                    builder.colorInfos.add(colorInfo);
                }

                // Unlike image masks, the thumbnail and the shared color id are set here, and the
                // occluder lists each hold one empty string.
                final MaskInfo maskInfo = new MaskInfo(patternGuid, //
                        String.valueOf(i + 1), //
                        Collections.singletonList(src), //
                        jsonString, //
                        Collections.singletonList(thumbnail), //
                        resolvedColorId, //
                        Collections.singletonList(""), //
                        Collections.singletonList(""), //
                        wig_version_index);

                maskInfoList.add(maskInfo);
            }
        }

        // Each mode stays "" when its list is empty, and takes the last element's attr_type
        // otherwise.
        String patternLipstickMode = "";
        String patternBrowMode = "";
        String patternBrowMode3d = "";

        for (LipstickProfile lipstickProfile : object.lipstick_profile) {
            patternLipstickMode = lipstickProfile.attr_type;
        }

        for (EyebrowMode eyebrow : object.eyebrow_mode) {
            patternBrowMode = eyebrow.attr_type;
        }

        for (EyebrowMode3d eyebrow3d : object.eyebrow_mode_3d) {
            patternBrowMode3d = eyebrow3d.attr_type;
        }

        // put replaces any list already stored under this guid, so parsing the same guid twice
        // into one builder keeps only the latest palettes.
        builder.patternPalettes.put(patternGuid, new ArrayList<PatternPaletteInfo>());
        // Runs across all palettes of this pattern. The list starts empty, so add(index, ...)
        // appends in order.
        int index = 0;

        for (final Palette palette : object.palettes)
        {
            for (final PaletteColor paletteColor : palette.palette_guid)
            {
                final String patternPaletteGuid = paletteColor.inner_text;
                final String colorIntensitiesTemp = paletteColor.attr_color_intensities;
                // Counts comma-separated pieces. "" gives 0 and "0.5,0.7,0.9" gives 3.
                // String.split drops trailing empty pieces, so "a,b," gives 2, while "a,,b" gives
                // 3.
                final String[] split = colorIntensitiesTemp.isEmpty() ? new String[0] : colorIntensitiesTemp.split(",");
                final int defaultIntensity = split.length;
                final String colorIntensities = colorIntensitiesTemp;
                final String radius = paletteColor.attr_radius;

                final PatternPaletteInfo patternPaletteInfo = new PatternPaletteInfo( //
                        patternGuid, //
                        patternPaletteGuid, //
                        sourceType.name(), //
                        defaultIntensity, //
                        colorIntensities, //
                        radius, //
                        "", //
                        PatternPaletteInfo.EMPTY);

                // get cannot return null here, because the list was put under patternGuid just
                // above.
                builder.patternPalettes.get(patternGuid).add(index, patternPaletteInfo);
                index++;
            }
        }

        // Copies the collected modes and the pattern-level style attributes into the entry's extra
        // data unchanged.
        final PatternEntry.Extra.Builder attrMapBuilder = new PatternEntry.Extra.Builder()
                .setLipstickMode(patternLipstickMode) //
                .setBrowMode(patternBrowMode) //
                .setBrowMode3d(patternBrowMode3d) //
                .setWigColoringMode(object.attr_wig_coloring_mode) //
                .setFaceArtLayer2(object.attr_face_art_layer2) //
                .setWigModelMode(object.attr_wig_model_mode) //
                .setOmbreRange(object.attr_ombre_range)//
                .setOmbreLineOffset(object.attr_ombre_line_offset)
                .setType(object.attr_type)
                .setWidthEnlarge(object.attr_width_enlarge)
                .setUpperEnlarge(object.attr_upper_enlarge)
                .setLowerEnlarge(object.attr_lower_enlarge) //
                .setTransparency(object.attr_transparency)
                .setLight(object.attr_light)
                .setReflection(object.attr_reflection)
                .setContrast(object.attr_contrast)
                .setRoughness(object.attr_roughness)
                .setFinishType(object.attr_finish_type)
                .setTextureMode(object.attr_texture_mode)
                .setColor(object.attr_color)
                .setTipRatioThumb(object.attr_tip_ratio_thumb)
                .setTipRatioFore(object.attr_tip_ratio_fore)
                .setTipRatioMiddle(object.attr_tip_ratio_middle)
                .setTipRatioRing(object.attr_tip_ratio_ring)
                .setTipRatioLittle(object.attr_tip_ratio_little)
                .setShimmerOpacity(object.attr_shimmer_opacity)
                .setTexturedGranularity(object.attr_textured_granularity)
                .setShimmerGranularity(object.attr_shimmer_granularity)
                .setFullness(object.attr_fullness)
                .setWrinkless(object.attr_wrinkless);

        // HD only for SourceType.DOWNLOAD.
        final boolean isHd = sourceType == YMKPrimitiveData.SourceType.DOWNLOAD;

        // An empty resolved thumbnail is replaced by a fixed non-empty marker. The default color
        // is normalized only when present, and TextUtils.isEmpty maps a null texture mode or
        // hidden flag to "".
        final PatternEntry patternEntry = new PatternEntry(//
                patternGuid, //
                dirPath, //
                patternNameText, //
                Collections.singletonList(TextUtils.isEmpty(thumbnailPath) ? "-_-" : thumbnailPath), //
                sourceType.name(), //
                supportedMode, //
                averageBrightness, //
                isHd, //
                object.attr_sku_guid, //
                attrMapBuilder.build(), //
                TextUtils.isEmpty(patternDefaultColorHex) ? "" : TemplateUtils.normalizeColor(patternDefaultColorHex), //
                patternDefaultColorGuid, //
                TextUtils.isEmpty(textureSupportedMode) ? "" : textureSupportedMode, //
                TextUtils.isEmpty(hidden_in_room) ? "" : hidden_in_room,//
                patternPositions);

        // Commits only when every mask check passed and the entry's thumbnail path is empty or
        // names an existing file. Otherwise the masks and the entry are all withheld.
        if (checkPassed & (TextUtils.isEmpty(patternEntry.getThumbnailPath()) || TemplateUtils.fileExists(patternEntry.getThumbnailPath())))
        {
            builder.maskInfos.addAll(maskInfoList);
            builder.tattooMaskInfos.addAll(tattooMaskInfoList);
            builder.patternEntries.add(patternEntry);
        }
        else
        {
            // The pattern is handed to ComponentDownloader instead. ColorInfo and palette rows
            // added earlier stay in the builder.
            ComponentDownloader.addPatternComponent(builder, patternGuid, dirPath, sourceType);
        }

        // Walks every palette list in the builder, including lists from earlier parse calls on the
        // same builder, not only this pattern's.
        for (final List<PatternPaletteInfo> paletteInfoList : builder.patternPalettes.values())
        {
            for (final PatternPaletteInfo patternPaletteInfo : paletteInfoList)
            {
                // Each palette guid is passed to addComponentIfMissing whether or not the pattern
                // was committed.
                ComponentDownloader.addComponentIfMissing(builder, patternPaletteInfo.getPaletteGuid(), dirPath, sourceType);
            }
        }

        return builder;
    }

    // True when a file is referenced but its local copy is missing
    private static boolean isMaskFileMissing(final String item, final Map<String, ResourceDownloadSpec> components, final String attr)
    {
        // Short-circuits for an empty name, so "" gives false without any lookup. A given name is
        // missing when its resolved local path fails TemplateUtils.fileExists.
        return !TextUtils.isEmpty(attr) && !TemplateUtils.fileExists(ResourceDownloadSpec.getLocalPath(item, components.get(attr)));
    }

    /**
     * Returns the first .obb file in the directory whose name is not the occluder's file name,
     * ignoring case. For example, with occluder "models/occ.obb" and files occ.obb and face.obb,
     * the result is face.obb. An empty occluder name leaves every .obb eligible.
     */
    private static String findObbFile(final String path, final String occluderFileName)
    {
        // getName drops directory parts, so only the last segment is compared with the listed
        // names.
        final String targetFileName = new File(occluderFileName).getName();
        return findFileInDirectory(path, (file, filename) -> filename.endsWith(".obb") && !filename.equalsIgnoreCase(targetFileName));
    }

    /**
     * Finds a file whose name equals the occluder's file name, ignoring case. An empty name
     * returns "" without listing the directory.
     */
    private static String findMatchingFile(final String path, final String occluderFileName)
    {
        if (TextUtils.isEmpty(occluderFileName))
        {
            return "";
        }

        final String targetFileName = new File(occluderFileName).getName();
        return findFileInDirectory(path, (file, filename) -> filename.equalsIgnoreCase(targetFileName));
    }

    /**
     * Returns "" for an empty path, for a path that is not a directory, when listFiles returns
     * null, or when nothing matches.
     */
    private static String findFileInDirectory(final String path, final FilenameFilter filter)
    {
        if (TextUtils.isEmpty(path))
        {
            return "";
        }

        final File dir = new File(path);
        if (dir.isDirectory())
        {
            final File[] files = dir.listFiles(filter);
            if (files != null && files.length > 0)
            {
                // File.listFiles gives no fixed order, so when several files match, the one
                // returned is not determined by this code.
                return files[0].getAbsolutePath();
            }
        }

        return "";
    }
}
