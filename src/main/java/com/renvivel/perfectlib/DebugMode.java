/*
 * Carries logging settings from a builder into an immutable object. Logcat and file logging are
 * each switched on by one builder call that also sets the level. build copies the builder's
 * current values. On a builder that is never touched, both flags stay false, both levels stay 0
 * and the folder stays null.
 */
package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.io.File;
import java.util.Objects;

/**
 * Where the SDK's log goes, for {@link PerfectLib#setDebugMode(DebugMode)}: logcat and a log file
 * folder, each with its lowest level (android.util.Log's levels). Both are off unless enabled.
 */
public final class DebugMode {
    final boolean logcatEnabled;
    final int logcatLevel;
    final boolean fileEnabled;
    final File filePath;
    final int fileLevel;

    private DebugMode(Builder builder) {
        logcatEnabled = builder.logcatEnabled;
        logcatLevel = builder.logcatLevel;
        fileEnabled = builder.fileEnabled;
        filePath = builder.filePath;
        fileLevel = builder.fileLevel;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("DebugMode")
                .add("logcatEnabled", logcatEnabled)
                .add("logcatLevel", logcatLevel)
                .add("fileEnabled", fileEnabled)
                .add("filePath", filePath)
                .add("fileLevel", fileLevel)
                .toString();
    }

    public static final class Builder {
        private boolean logcatEnabled;
        private int logcatLevel;
        private boolean fileEnabled;
        private File filePath;
        private int fileLevel;

        private Builder() {
        }

        public Builder enableLogcat(int level) {
            logcatEnabled = true;
            logcatLevel = level;
            return this;
        }

        /**
         * The folder is required; a null one throws NullPointerException. A second call replaces
         * the earlier folder and level.
         */
        public Builder enableFileLogger(File folder, int level) {
            fileEnabled = true;
            filePath = Objects.requireNonNull(folder, "folder can't be null");
            fileLevel = level;
            return this;
        }

        /**
         * Each build takes a snapshot of the builder, so later builder calls leave a DebugMode
         * already built unchanged, and one builder can make several.
         */
        public DebugMode build() {
            return new DebugMode(this);
        }
    }
}
