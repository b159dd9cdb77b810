// Stand-in for the Kakao AdFit SDK (not served by any registry): free and total space of the
// data partition (Environment.getDataDirectory()), in GB.
package com.kakao.adfit.common.report;

import android.os.Environment;

import java.io.File;

public final class StorageInfo {
    private static final double GB = 1024.0 * 1024.0 * 1024.0;

    private StorageInfo() {
    }

    /** Free space as a percentage of total space, 0 when unknown. */
    public static double getFreeSpacePercent() {
        File dir = Environment.getDataDirectory();
        long total = dir.getTotalSpace();
        return total <= 0 ? 0 : dir.getFreeSpace() * 100.0 / total;
    }

    public static double getFreeSpaceSize() {
        return Environment.getDataDirectory().getFreeSpace() / GB;
    }

    public static double getTotalSpaceSize() {
        return Environment.getDataDirectory().getTotalSpace() / GB;
    }
}
