/*
 * Holds one skin-tone result as a plain mutable record: an id and a time, an RGB skin color, two
 * Lab skin tones and a Fitzpatrick scale value. A copy constructor duplicates it, and toString
 * prints it in readable form.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

public final class ShadeFinderReport {
    public int report_id;
    public double report_time;
    public int skin_color_rgb_r;
    public int skin_color_rgb_g;
    public int skin_color_rgb_b;
    public float adaptive_skin_tone_lab_l;
    public float adaptive_skin_tone_lab_a;
    public float adaptive_skin_tone_lab_b;
    public float rm200qc_skin_tone_lab_l;
    public float rm200qc_skin_tone_lab_a;
    public float rm200qc_skin_tone_lab_b;
    public int fitzpatrick_scale;

    public ShadeFinderReport() {
    }

    /**
     * Copies each field by value; every field is a primitive, so the copy shares no state with the
     * source.
     */
    public ShadeFinderReport(final ShadeFinderReport that) {
        report_id = that.report_id;
        report_time = that.report_time;
        skin_color_rgb_r = that.skin_color_rgb_r;
        skin_color_rgb_g = that.skin_color_rgb_g;
        skin_color_rgb_b = that.skin_color_rgb_b;
        adaptive_skin_tone_lab_l = that.adaptive_skin_tone_lab_l;
        adaptive_skin_tone_lab_a = that.adaptive_skin_tone_lab_a;
        adaptive_skin_tone_lab_b = that.adaptive_skin_tone_lab_b;
        rm200qc_skin_tone_lab_l = that.rm200qc_skin_tone_lab_l;
        rm200qc_skin_tone_lab_a = that.rm200qc_skin_tone_lab_a;
        rm200qc_skin_tone_lab_b = that.rm200qc_skin_tone_lab_b;
        fitzpatrick_scale = that.fitzpatrick_scale;
    }

    @Override
    public final String toString() {
        // Prints each RGB and Lab triple as one "(x, y, z)" entry instead of three separate
        // fields.
        return MoreObjects.toStringHelper(ShadeFinderReport.class)
                .add("report_id", report_id)
                .add("report_time", report_time)
                .add("skin_color_rgb", "(" + skin_color_rgb_r + ", " + skin_color_rgb_g + ", " + skin_color_rgb_b + ")")
                .add("adaptive_skin_tone_lab", "(" + adaptive_skin_tone_lab_l + ", " + adaptive_skin_tone_lab_a + ", " + adaptive_skin_tone_lab_b + ")")
                .add("rm200qc_skin_tone_lab", "(" + rm200qc_skin_tone_lab_l + ", " + rm200qc_skin_tone_lab_a + ", " + rm200qc_skin_tone_lab_b + ")")
                .add("fitzpatrick_scale", fitzpatrick_scale)
                .toString();
    }
}
