/*
 * Lip shape assets described by a JSON string: five text attributes such as mask, shadow and
 * highlight paths, plus six integer intensities. fromExtraData reads each key with a default, so
 * an absent key becomes an empty string or 0. Text that fails to parse as a JSON object makes it
 * print the stack trace and return null, so callers must handle null. Nothing can be changed after
 * construction.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import org.json.JSONObject;

public final class LipstickShape 
{
    private final String highlightPath;

    private final String maskPath;

    private final String shadowPath;

    private final String lipShapeOmbrePath;

    private final String roiStart;

    private final int height;

    private final int heightLower;

    private final int heightUpper;

    private final int size;

    private final int width;

    private final int mshaped;

    /**
     * The parameter order differs from the field order: mask, shadow, highlight, ombre, roi, then
     * height, heightUpper, heightLower, size, width, mshaped. fromExtraData passes them in exactly
     * this order.
     */
    public LipstickShape(final String mask, 
                         final String shadow,
            final String highlight,
            final String lipShapeOmbrePath,
            final String roiStart,
            final int height,
            final int heightUpper,
            final int heightLower,
            final int size,
            final int width,
            final int mshaped)
    {
        this.maskPath = mask;
        this.shadowPath = shadow;
        this.highlightPath = highlight;
        this.lipShapeOmbrePath = lipShapeOmbrePath;
        this.roiStart = roiStart;
        this.height = height;
        this.heightUpper = heightUpper;
        this.heightLower = heightLower;
        this.size = size;
        this.width = width;
        this.mshaped = mshaped;
    }

    /**
     * Reads a key as text, trims it and parses an int. A missing key reads as "0", and text that
     * does not parse, such as "abc" or "1.5", also gives 0. A JSON number 40 or the string " 40 "
     * both give 40.
     */
    private static int parseIntAttribute(final JSONObject attrs, final String key)
    {
        try
        {
            return Integer.parseInt(attrs.optString(key, "0").trim());
        }
        catch (final Exception e)
        {
            return 0;
        }
    }

    public static LipstickShape fromExtraData(final String extra)
    {
        try
        {
            final JSONObject attrs = new JSONObject(extra);
            final String mask = attrs.optString("attr_mask", "");
            final String shadow = attrs.optString("attr_shadow", "");
            final String highlight = attrs.optString("attr_highlight", "");
            final String lipShapeOmbrePath = attrs.optString("attr_lip_shape_ombre", "");
            // roiStart is kept as raw text and is not parsed here.
            final String roiStart = attrs.optString("attr_lip_shape_roi_start", "");
            final int height = parseIntAttribute(attrs, "attr_height_intensity");
            final int heightUpper = parseIntAttribute(attrs, "attr_height_upper_intensity");
            final int heightLower = parseIntAttribute(attrs, "attr_height_lower_intensity");
            final int size = parseIntAttribute(attrs, "attr_size_intensity");
            final int width = parseIntAttribute(attrs, "attr_width_intensity");
            final int mshaped = parseIntAttribute(attrs, "attr_mshaped_intensity");
            return new LipstickShape(mask, shadow, highlight, lipShapeOmbrePath, roiStart, height, heightUpper, heightLower, size, width, mshaped);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getHeightLower()
    {
        return heightLower;
    }

    public final int getHeightUpper()
    {
        return heightUpper;
    }

    public final String getHighlightPath()
    {
        return highlightPath;
    }

    public final String getLipShapeOmbrePath()
    {
        return lipShapeOmbrePath;
    }

    public final String getMaskPath()
    {
        return maskPath;
    }

    public final int getMshaped()
    {
        return mshaped;
    }

    public final String getRoiStart() 
    {
        return roiStart;
    }

    public final String getShadowPath()
    {
        return shadowPath;
    }

    public final int getSize()
    {
        return size;
    }

    public final int getWidth()
    {
        return width;
    }
}
