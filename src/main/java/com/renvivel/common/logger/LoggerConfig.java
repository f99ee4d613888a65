package com.renvivel.common.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the SDK's log lines go: logcat from a level up, and a file in a folder from a level up.
 * Both are off until turned on.
 */
public final class LoggerConfig {
    /**
     * The file that the file logger writes, in the folder given to setLogFolder.
     */
    static final String LOG_FILE_NAME = "renvivel.log";

    private static volatile boolean logcatEnabled;
    private static volatile int logcatLevel = Log.VERBOSE;
    private static volatile int fileLogLevel = Log.VERBOSE;
    private static PrintWriter fileWriter;

    private LoggerConfig() {
    }

    public static void setLogcatEnabled(boolean enabled) {
        logcatEnabled = enabled;
    }

    public static void setLogcatLevel(int level) {
        logcatLevel = level;
    }

    public static void setFileLogLevel(int level) {
        fileLogLevel = level;
    }

    /**
     * Starts writing to the log file in the folder, appending to what is there. A null folder, or
     * one that can't be written, closes the file logger.
     */
    public static synchronized void setLogFolder(File folder) {
        closeFileLogger();
        if (folder == null) {
            return;
        }
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Can't create " + folder);
            }
            fileWriter = new PrintWriter(new FileWriter(new File(folder, LOG_FILE_NAME), true));
        } catch (IOException e) {
            Log.e("LoggerConfig", "setLogFolder failed", e);
        }
    }

    public static synchronized void closeFileLogger() {
        if (fileWriter != null) {
            fileWriter.close();
            fileWriter = null;
        }
    }

    public static synchronized void flush() {
        if (fileWriter != null) {
            fileWriter.flush();
        }
    }

    /**
     * Writes one line for {@link com.renvivel.common.utility.Log}.
     */
    public static void log(int level, String tag, String msg, Throwable tr) {
        if (logcatEnabled && level >= logcatLevel) {
            Log.println(level, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        }
        if (level >= fileLogLevel) {
            writeFile(level, tag, msg, tr);
        }
    }

    private static synchronized void writeFile(int level, String tag, String msg, Throwable tr) {
        if (fileWriter == null) {
            return;
        }
        final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        fileWriter.println(time + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, level - Log.VERBOSE))) + "/" + tag + ": " + msg);
        if (tr != null) {
            tr.printStackTrace(fileWriter);
        }
    }
}
