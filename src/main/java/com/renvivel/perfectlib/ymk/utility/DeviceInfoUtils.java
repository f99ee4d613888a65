package com.renvivel.perfectlib.ymk.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Facts about the device that the renderer's sizes depend on. */
public final class DeviceInfoUtils {
    private static final String MEMINFO = "/proc/meminfo";

    private DeviceInfoUtils() {
    }

    /** The device's RAM in kB, as the kernel reports it; null when it can't be read. */
    public static Integer getTotalMemoryInKbs() {
        try (BufferedReader reader = new BufferedReader(new FileReader(MEMINFO))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("MemTotal:")) {
                    return Integer.valueOf(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return null;
    }
}
