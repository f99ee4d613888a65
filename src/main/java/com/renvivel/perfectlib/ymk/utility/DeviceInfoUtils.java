package com.renvivel.perfectlib.ymk.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Facts about the device that pick the render quality.
 */
public final class DeviceInfoUtils {

    private DeviceInfoUtils() {
    }

    /**
     * The installed RAM in kB, from the "MemTotal" line of /proc/meminfo, or null when it can't be
     * read.
     */
    public static Integer getTotalMemoryInKbs() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return Integer.valueOf(line.replaceAll("\\D", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return null;
    }
}
