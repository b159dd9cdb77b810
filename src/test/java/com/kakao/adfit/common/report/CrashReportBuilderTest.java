/*
 * Checks under Robolectric that CrashReportBuilder gives no report for a throwable whose trace
 * lies only outside its package. For a throwable created in its package, it fills the key, device,
 * app and referer fields. The battery broadcast and the network type name are set first, so the
 * fields the builder reads have known values.
 */
package com.kakao.adfit.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashReportBuilderTest {
    @Test
    public void reportsOnlyAdFitCrashesWithEveryField() {
        Context context = RuntimeEnvironment.getApplication();
        // Level 45 on scale 100 is what makes __BATTERY_STATUS read "45.0%". With no plug extra,
        // __PLUGGED_IN is expected to be "No".
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A device names its network type; Robolectric's default active network has no name.
        ReflectionHelpers.setField(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo(), "mTypeName", "WIFI");
        // This start time comes back as __APP_START_DATE in RFC 3339 date-time form.
        Time start = new Time();
        start.setToNow();
        CrashReportBuilder builder = new CrashReportBuilder(context, start);

        RuntimeException appCrash = new RuntimeException("app");
        // Its only frame is in another package, so the builder is expected to return null.
        appCrash.setStackTrace(new StackTraceElement[] {new StackTraceElement("kr.co.pelsanex.Foo", "run", "Foo.java", 1)});
        assertNull(builder.createCrashData(appCrash));

        // Created here, in com.kakao.adfit, so its trace names the package.
        ReportParams params = builder.createCrashData(new IllegalStateException("adfit"));
        assertEquals("AND_JAVA_GENERAL_ERROR", params.get(ReportKey.KEY));
        assertTrue(params.get(ReportKey.__STACK_TRACE).contains("CrashReportBuilderTest"));
        // No referer has been set yet, so there is no HOST key.
        assertFalse(params.containsKey(ReportKey.HOST));
        assertEquals("android", params.get(ReportKey.__OS));
        assertEquals(start.format3339(false), params.get(ReportKey.__APP_START_DATE));
        assertEquals("wifi", params.get(ReportKey.__NETWORK));
        assertEquals("45.0%", params.get(ReportKey.__BATTERY_STATUS));
        assertEquals("No", params.get(ReportKey.__PLUGGED_IN));
        assertNotNull(params.get(ReportKey.__SCREEN_WIDTH));
        assertEquals(context.getPackageName(), params.get(ReportKey.ADFIT_PACKAGE_NAME));
        assertEquals("1.0", params.get(ReportKey.ADFIT_APP_VERSION_NAME));

        builder.setReferer("https://ad.example.com/page");
        RuntimeException caused = new RuntimeException("wrapper", new NullPointerException());
        // The outer trace names only the other package, but the cause was created here, and that
        // is what makes it reportable. The key still follows the outer throwable, so it stays
        // general. A bare NullPointerException below gets the null-pointer key.
        caused.setStackTrace(appCrash.getStackTrace());
        params = builder.createCrashData(caused);
        assertEquals("AND_JAVA_GENERAL_ERROR", params.get(ReportKey.KEY));
        assertEquals("ad.example.com", params.get(ReportKey.HOST));
        assertEquals("https://ad.example.com/page", params.get(ReportKey.REFERER));
        assertEquals("AND_JAVA_NULL_POINTER_ACCESS", builder.createCrashData(new NullPointerException()).get(ReportKey.KEY));
    }
}
