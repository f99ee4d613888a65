package com.renvivel.perfectlib.ph.database.ymk.localization;

/**
 * The text of one language for a default text of a template.
 */
public final class Localization {
    public final String language;
    public final String defaultText;
    public final String text;

    public Localization(String language, String defaultText, String text) {
        this.language = language;
        this.defaultText = defaultText;
        this.text = text;
    }
}
