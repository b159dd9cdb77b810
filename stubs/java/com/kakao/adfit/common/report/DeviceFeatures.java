// Stand-in for the Kakao AdFit SDK (not served by any registry): the names of the system's
// available features, one per line.
package com.kakao.adfit.common.report;

import android.content.Context;
import android.content.pm.FeatureInfo;

public final class DeviceFeatures {
    private DeviceFeatures() {
    }

    public static String get(Context context) {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        StringBuilder result = new StringBuilder();
        if (features != null) {
            for (FeatureInfo feature : features) {
                if (feature.name == null) {
                    continue;
                }
                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(feature.name);
            }
        }
        return result.toString();
    }
}
