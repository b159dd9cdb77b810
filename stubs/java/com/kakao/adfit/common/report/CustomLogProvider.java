// Stand-in for the Kakao AdFit SDK (not served by any registry): a static in-memory log whose
// contents go into crash reports ("" while nothing has been logged).
package com.kakao.adfit.common.report;

public final class CustomLogProvider {
    private static final StringBuilder LOG = new StringBuilder();

    private CustomLogProvider() {
    }

    public static synchronized String getLogData() {
        return LOG.toString();
    }
}
