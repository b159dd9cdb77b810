// Stand-in for the Kakao AdFit SDK (not served by any registry): the crash-report library's
// fixed version string.
package com.kakao.adfit.common.crash;

public final class ReportLibraryInfo {
    private static final ReportLibraryInfo INSTANCE = new ReportLibraryInfo();

    private ReportLibraryInfo() {
    }

    public static ReportLibraryInfo getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "1.0";
    }
}
