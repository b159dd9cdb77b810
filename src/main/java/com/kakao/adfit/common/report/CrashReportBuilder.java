/*
 * Builds a crash report as key/value ReportParams. createCrashData prints the throwable's stack
 * trace and keeps the report only if that text contains the package prefix it checks for. It then
 * classifies the error with getErrorType, adds the referer host, and appends device, memory,
 * storage, battery, network, display and locale facts. The service name, referer and custom data
 * set through the setters before that call go into the report. The Time given to the constructor
 * supplies the start date. An exception while gathering stops collection, and the partly filled
 * params are still returned.
 */
package com.kakao.adfit.common.report;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.kakao.adfit.common.crash.ReportLibraryInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class CrashReportBuilder {
    private static final String TAG = "MobileReportLib";

    private final Context context;
    /**
     * Start time supplied by the caller; only its RFC 3339 text is read, as the app start date of
     * every report.
     */
    private final Time time;

    /**
     * 서비스 이름.
     */
    private String service;

    /**
     * 최근에 방문했던 URL 문자열.
     */
    private String referer;

    /**
     * 호출하는 Application측에서 지정한 사용자 정의 데이터 필드와 값.
     */
    private Map<String, String> customData;

    /**
     * Service, referer and custom data start out null, so a report built before the setters run
     * has a null service and no host, referer or custom data entries.
     */
    public CrashReportBuilder(Context context, Time time) {
        this.context = context;
        this.service = null;
        this.referer = null;
        this.customData = null;
        this.time = time;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getService() {
        return service;
    }

    /**
     * The referer both supplies the host entry and turns on the webview check in getErrorType; a
     * null referer skips both.
     */
    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    /**
     * 필드 이름과 데이터의 쌍으로 이루어지는 ReportParams 객체를 생성한다.
     */
    public ReportParams createCrashData(Throwable ex) {
        ReportParams params = new ReportParams();
        // Throwable is caught here, so a failure in any later step, such as a missing system
        // service, logs its message and returns params holding only the entries put before it.
        try {
            params.put(ReportKey.SERVICE, service);
            params.put(ReportKey.__REPORT_LIB_VERSION, ReportLibraryInfo.getInstance().getVersion());
            params.put(ReportKey.__OS, "android");

            // A null throwable skips the filter, and the report is built without key, host or
            // stack trace entries.
            if (ex != null) {
                String stackTrace = getStackTraceString(ex);

                // 애드핏 SDK에서만 전송하도록 한다.
                if (stackTrace != null && stackTrace.indexOf("com.kakao.adfit") != -1) {
                    String type = getErrorType(ex);

                    params.put(ReportKey.KEY, type);
                    // getRefererHost gives "" for a null referer and null for a malformed one, and
                    // isEmpty treats both alike. Host and referer are therefore added only when a
                    // URL with a host part parsed.
                    String host = getRefererHost();
                    if (!TextUtils.isEmpty(host)) {
                        params.put(ReportKey.HOST, host);
                        params.put(ReportKey.REFERER, referer);
                    }
                    params.put(ReportKey.__STACK_TRACE, getStackTraceString(ex));
                } else {
                    return null;
                }
            }

            // JSONObject over the map serializes every pair into one JSON string; a null or empty
            // map adds no entry.
            if (customData != null && customData.size() > 0) {
                params.put(ReportKey.__USER_CUSTOM_DATA, new JSONObject(customData).toString());
            }

            params.put(ReportKey.__PACKAGE_NAME, "com.kakao.adfit.ads");
            params.put(ReportKey.__APP_START_DATE, time.format3339(false));
            params.put(ReportKey.__PHONE_MODEL_ID, android.os.Build.MODEL);
            params.put(ReportKey.__BRAND, android.os.Build.BRAND);
            params.put(ReportKey.__SDK_VERSION, android.os.Build.VERSION.RELEASE);

            params.put(ReportKey.__CPU_ABI, android.os.Build.CPU_ABI);
            // CPU_ABI2 exists from API level 8 (FROYO), so it is only added on those versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                params.put(ReportKey.__CPU_ABI2, android.os.Build.CPU_ABI2);
            }

            params.put(ReportKey.__DISPLAY, android.os.Build.DISPLAY);

            // Any orientation other than portrait, including an undefined one, is reported as
            // "Landscape".
            if (context.getApplicationContext().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                params.put(ReportKey.__UI_ORIENTATION, "Portrait");
            } else {
                params.put(ReportKey.__UI_ORIENTATION, "Landscape");
            }

            // Values are printed with one decimal and their unit; "%%" in the pattern prints a
            // literal percent sign.
            params.put(ReportKey.__FREE_RAM_PERCENT, String.format("%.1f%%", MemoryInfo.getFreeRamPercent(context)));
            params.put(ReportKey.__FREE_RAM_SIZE, String.format("%.1f MB", MemoryInfo.getFreeRamSize(context)));
            params.put(ReportKey.__TOTAL_RAM_SIZE, String.format("%.1f MB", MemoryInfo.getTotalRamSize()));

            params.put(ReportKey.__FREE_SPACE_PERCENT, String.format("%.1f%%", StorageInfo.getFreeSpacePercent()));
            params.put(ReportKey.__FREE_SPACE_SIZE, String.format("%.1f GB", StorageInfo.getFreeSpaceSize()));
            params.put(ReportKey.__TOTAL_SPACE_SIZE, String.format("%.1f GB", StorageInfo.getTotalSpaceSize()));

            // The crash date is taken at the moment of building, unlike the start date, which
            // comes from the constructor's Time.
            Time now = new Time();
            now.setToNow();
            params.put(ReportKey.__APP_CRASH_DATE, now.format3339(false));

            params.put(ReportKey.__INSTALLATION_ID, InstallationId.get(context));

            params.put(ReportKey.__DEVICE_FEATURES, DeviceFeatures.get(context));
            params.put(ReportKey.__ENVIRONMENT, EnvironmentInfo.get(Environment.class));

            params.put(ReportKey.__APP_VERSION_NAME, "3.0.11");

            params.put(ReportKey.__NETWORK, getNetworkType());

            params.put(ReportKey.__APP_VERSION_CODE, "1");
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything, so nothing has to be unregistered afterwards.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // Battery level
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // The level is scaled to a percentage, e.g. level 45 of scale 100 gives "45.0%"; if
            // either extra is missing the value is "N/A".
            if (level != -1 && scale != -1) {
                float ratio = level / (float) scale;
                params.put(ReportKey.__BATTERY_STATUS, String.format("%.1f%%", ratio * 100));
            } else {
                params.put(ReportKey.__BATTERY_STATUS, "N/A");
            }

            // Only the USB and AC plug values count as plugged in; any other value, including -1
            // when the extra is absent, gives "No".
            batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            if (acCharge || usbCharge) {
                params.put(ReportKey.__PLUGGED_IN, "Yes");
            } else {
                params.put(ReportKey.__PLUGGED_IN, "No");
            }

            if (Debug.isDebuggerConnected()) {
                params.put(ReportKey.__DEBUGGER_ATTACHED, "Yes");
            } else {
                params.put(ReportKey.__DEBUGGER_ATTACHED, "No");
            }

            params.put(ReportKey.__REPORT_LOCALE, context.getApplicationContext().getResources().getConfiguration()
                    .locale.getDisplayName());
            params.put(ReportKey.__TIME_ZONE, TimeZone.getTimeZone(TimeZone.getDefault()
                    .getID()).getDisplayName());

            // Get Screen Size & Brightness
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            params.put(ReportKey.__SCREEN_WIDTH, Integer.toString(metrics.widthPixels));
            params.put(ReportKey.__SCREEN_HEIGHT, Integer.toString(metrics.heightPixels));
            // The system brightness setting (-1 when unread) is divided by 256 and shown as a
            // percent, e.g. 128 gives "50.0%".
            int brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            float brightnessPercent = (float) (((double) brightness / 256) * 100);
            params.put(ReportKey.__SCREEN_BRIGHTNESS, String.format("%.1f%%", brightnessPercent));

            // Time since boot is split into wrapped fields, e.g. 90061000 ms gives 1501 minutes %
            // 60 = 1, 25 hours % 24 = 1 and 1 day, printed as "01 days 01:01"; days wrap at 365.
            long uptime = SystemClock.elapsedRealtime();
            long minutes = uptime / (1000 * 60) % 60;
            long hours = uptime / (1000 * 60 * 60) % 24;
            long days = uptime / (1000 * 60 * 60 * 24) % 365;

            params.put(ReportKey.__UPTIME, String.format("%02d days %02d:%02d", days, hours, minutes));

            // Symbol of the currency for the default locale.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            params.put(ReportKey.__CURRENCY, format.getCurrency().getSymbol());

            // Proximity Sensor
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Only whether a default proximity sensor exists is reported, not its state.
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (sensor != null) {
                params.put(ReportKey.__PROXIMITY_SENSOR_ENABLED, "Yes");
            } else {
                params.put(ReportKey.__PROXIMITY_SENSOR_ENABLED, "No");
            }

            // Custom Logs
            params.put(ReportKey.__CUSTOM_LOG_DATA, CustomLogProvider.getLogData());

            // 애드핏 앱 정보
            params.put(ReportKey.ADFIT_PACKAGE_NAME, context.getPackageName());
            // A null version name is reported as "not set".
            String appVersion = AppInfo.getVersionName(context);
            appVersion = appVersion == null ? "not set" : appVersion;
            params.put(ReportKey.ADFIT_APP_VERSION_NAME, appVersion);
        } catch (Throwable t) {
            Log.e(TAG, "[createCrashData] " + t.getMessage());
        }

        return params;
    }

    /**
     * Describes the active connection as a short string, or returns an explanatory message when
     * there is no context, no connectivity service or no connected network.
     */
    private String getNetworkType() {
        if (context == null) {
            return "Context was not given";
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "Couldn't get the connection manager";
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Any connected network whose type name is not exactly "MOBILE" is reported as "wifi".
            return activeNetwork.getTypeName().equals("MOBILE") ? "mobile" : "wifi";
        } else {
            return "No network activated";
        }
    }

    /**
     * Returns the host part of the referer URL: "" when no referer is set and null when it cannot
     * be parsed as a URL.
     */
    private String getRefererHost() {
        if (referer == null) {
            return "";
        } else {
            try {
                return new URL(referer).getHost();
            } catch (MalformedURLException e) {
                Log.d(TAG, "[getHost] " + e.getLocalizedMessage());
                return null;
            }
        }
    }

    /**
     * Picks the report key for a throwable: a webview error takes priority when a referer is set,
     * otherwise the key follows the exception type.
     */
    private String getErrorType(Throwable throwable) {
        String typeValue = null;
        if (referer != null) {
            // Only the throwable's own frames are scanned, not its causes. The first class name
            // that contains "webkit" or "webview", in any letter case, ends the search.
            for (StackTraceElement stackTraceElem : throwable.getStackTrace()) {
                if (stackTraceElem.getClassName().toLowerCase().contains("webkit") ||
                        stackTraceElem.getClassName().toLowerCase().contains("webview")) {
                    typeValue = "AND_JAVA_WEBVIEW_ERROR";
                    break;
                }
            }
        }

        // instanceof also matches subclasses, so a subclass of NullPointerException or
        // OutOfMemoryError gets the same key.
        if (typeValue == null) {
            if (throwable instanceof NullPointerException) {
                typeValue = "AND_JAVA_NULL_POINTER_ACCESS";
            } else if (throwable instanceof OutOfMemoryError) {
                typeValue = "AND_JAVA_OUT_OF_MEMORY";
            } else {
                typeValue = "AND_JAVA_GENERAL_ERROR";
            }
        }

        return typeValue;
    }

    /**
     * 주어진 문자열을 하나의 문자열로 합친다.
     * @param lines 합치려는 문자열들.
     */
    public String joinLines(String[] lines) {
        // Null and empty entries are skipped, and each kept line ends with a newline, e.g. {"a",
        // "", "b"} gives "a\nb\n"; an empty array gives "".
        StringWriter buf = new StringWriter();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                buf.write(line);
                buf.append('\n');
            }
        }

        return buf.toString();
    }

    /**
     * printStackTrace prints the cause chain too, so the package check sees frames from every
     * cause. A null throwable gives "".
     */
    private static String getStackTraceString(Throwable throwable) {
        StringWriter buf = new StringWriter();
        PrintWriter print = new PrintWriter(buf);

        if (throwable != null) {
            throwable.printStackTrace(print);
        }

        // Closing the PrintWriter flushes its buffer into the StringWriter before the text is
        // read.
        print.close();

        return buf.toString();
    }

    /**
     * @return 현재의 애플리케이션 버전 이름
     */
    public String getAppVersionName() {
        return AppInfo.getVersionName(context);
    }

    /**
     * @return 현재의 애플리케이션 버전 코드
     */
    public String getAppVersionCode() {
        // The version code is rendered as a plain decimal string.
        return String.format("%d", AppInfo.getVersionCode(context));
    }

    /**
     * 설치 정보를 얻는다.
     */
    public String getInstallationId() {
        return InstallationId.get(context);
    }

    public String getTimeZoneName() {
        // Gives the same text as the time zone entry of the report.
        return TimeZone.getTimeZone(TimeZone.getDefault().getID()).getDisplayName();
    }
}
