// Stand-in for the Kakao AdFit SDK (not served by any registry): free and total device RAM, read
// from ActivityManager and /proc/meminfo.
package com.kakao.adfit.common.report;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class MemoryInfo {
    private static final double MB = 1024.0 * 1024.0;

    private MemoryInfo() {
    }

    /** Available RAM as a percentage of total RAM, 0 when unknown. */
    public static double getFreeRamPercent(Context context) {
        ActivityManager.MemoryInfo info = read(context);
        if (info == null || info.totalMem <= 0) {
            return 0;
        }
        return info.availMem * 100.0 / info.totalMem;
    }

    /** Available RAM in MB, 0 when unknown. */
    public static double getFreeRamSize(Context context) {
        ActivityManager.MemoryInfo info = read(context);
        return info == null ? 0 : info.availMem / MB;
    }

    /** Total RAM in MB from /proc/meminfo, or the VM's maximum heap when that cannot be read. */
    public static double getTotalRamSize() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return Long.parseLong(kb) / 1024.0;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // Falls through to the heap size.
        }
        return Runtime.getRuntime().maxMemory() / MB;
    }

    private static ActivityManager.MemoryInfo read(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }
}
