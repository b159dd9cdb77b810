package net.velrotor.java;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class ValueUtil {
    /**
     * Null counts as empty.
     */
    public static final boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static final boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static final boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Calendar in the given locale set to a timestamp in seconds since the epoch.
     */
    public static Calendar getCalendar(long seconds, Locale locale) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }

    /**
     * Formats a timestamp in seconds with dateFormat, followed by the short day-of-week name in
     * the locale when showDayOfWeek is set, e.g. "2026.12.17 (목)".
     */
    public static String getFormattedDate(Context context, Locale locale, SimpleDateFormat dateFormat, long seconds, boolean showDayOfWeek) {
        Calendar calendar = getCalendar(seconds, locale);
        String formatted = dateFormat.format(calendar.getTime());
        if (showDayOfWeek) {
            formatted += " (" + new SimpleDateFormat("E", locale).format(calendar.getTime()) + ")";
        }
        return formatted;
    }
}
