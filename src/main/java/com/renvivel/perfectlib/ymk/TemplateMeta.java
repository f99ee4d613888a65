package com.renvivel.perfectlib.ymk;

/**
 * Both values are compile-time constants, so callers inline them at compilation.
 */
public final class TemplateMeta {

    /**
     * The built-in content version of the current sdk.
     */
    public static final String BUILT_IN_CONTENT_VERSION = "5.12.0";
    /**
     * The built-in template version of the current sdk.
     */
    public static final String BUILT_IN_TEMPLATE_VERSION = "91.0";
}
