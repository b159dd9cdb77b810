// Stand-in for the Kakao AdFit SDK (not served by any registry): the field/value pairs of a crash
// report, kept in insertion order.
package com.kakao.adfit.common.report;

import java.util.LinkedHashMap;

public class ReportParams extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
