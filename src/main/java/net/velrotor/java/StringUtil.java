/*
 * Static text helpers for Android views. They cover literal find-and-replace, tokenizing,
 * emptiness and equality checks that tolerate null, and joining collections or maps into plain,
 * HTML-parsed or color-spanned text. They also strip and escape HTML and format numbers. The only
 * shared state is the US NumberFormat field. encodeHtml and replaceEscapedHex build on replaceAll,
 * the HTML map join escapes through encodeHtml, and replaceHtmlSpecialChars strips tags through
 * html2text.
 */
package net.velrotor.java;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class StringUtil {
    
    /**
     * Replaces every literal occurrence, not a regex. A null or empty findStr returns src
     * unchanged, and a null replaceStr deletes the matches.
     */
    public static final String replaceAll(String src, String findStr, String replaceStr) {
    
        if (findStr == null || findStr.length() == 0) {
            return src;
        }
        
        if (replaceStr == null) {
            replaceStr = "";
        }
        
        int s_idx = 0;
        for (;;) {
            String subsrc = src.substring(s_idx, src.length());
            int f_idx = subsrc.indexOf(findStr);
            if (f_idx > -1) {
                int fidx = s_idx + f_idx;
                src = src.substring(0, fidx) + replaceStr + src.substring(fidx + findStr.length(), src.length());
                // Scanning resumes after the inserted text, so a replacement that contains findStr
                // is not matched again: replaceAll("aa", "a", "ab") gives "aba" and then "abab",
                // and the loop stops.
                s_idx = fidx + replaceStr.length();
            } else {
                break;
            }
        }
        
        return src;
    }
    
    public static final String[] split(String str, String delim) {
        if (str == null) {
            return null;
        }
        
        // Each character of delim is a separate delimiter, and empty tokens are dropped, so
        // split("a,,b", ",") returns ["a", "b"].
        StringTokenizer strTok = new StringTokenizer(str, delim);
        List strList = new ArrayList();
        
        while (strTok.hasMoreElements()) {
            strList.add(strTok.nextToken());
        }
        
        int size = strList.size();
        String str_arr[] = new String[size];
        for (int i = 0; i < size; i++) {
            str_arr[i] = (String) strList.get(i);
        }
        
        return str_arr;
    }
    
    public static final boolean isEmpty(CharSequence str) {
        if (str == null) {
            return true;
        }
        // Any empty CharSequence counts, such as the text of an empty input field.
        if (str.length() == 0) {
            return true;
        }
        // String.equals only matches another String, so the literal text "null" counts as empty
        // only when str is a String.
        if ("null".equals(str)) {
            return true;
        }
        return false;
    }
    
    public static final boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }
    
    public static final String replaceEscapedHex(String src) {
        int idx = -1;
        while ((idx = src.indexOf("\\u")) >= 0) {
            String hex = src.substring(idx + 2, idx + 6);
            char convertedChar = (char) Integer.parseInt(hex, 16);
            String convertedString = new String(new char[] {
                convertedChar,
            });
            src = replaceAll(src, "\\u" + hex, convertedString);
        }
        return src;
    }
    
    // String파라미터를 join한다.
    public static final String join(Collection<String> strs, String separator) {
        if (strs == null)
            return null;
        
        if (strs.size() == 0)
            return "";
        
        StringBuilder builder = new StringBuilder();
        
        for (String str : strs) {
            // A separator goes in only once something has been written, so leading null or empty
            // items add none: [null, "a", "b"] gives "a,b", but ["a", null, "b"] gives "a,,b".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            
            if (str != null) {
                builder.append(str);
            }
        }
        
        return builder.toString();
    }
    
    public static final CharSequence join(Map<?, ?> strs, String separator, String keyValueSeparator) {
        // Passing 0 as textColor means the values are appended as plain text without a color span.
        return join(strs, separator, keyValueSeparator, 0);
    }
    
    public static final String encodeHtml(String str) {
        String result = str;
        // The ampersand must be escaped first; otherwise the entities made by the later steps
        // would be escaped again, turning "&lt;" into "&amp;lt;".
        result = replaceAll(result, "&", "&amp;");
        result = replaceAll(result, " ", "&nbsp;");
        result = replaceAll(result, "<", "&lt;");
        result = replaceAll(result, ">", "&gt;");
        result = replaceAll(result, "\n", "<br />");
        return result;
    }
    
    public static final CharSequence join(Map<?, ?> strs, String separator, String keyValueSeparator, String keyFormat) {
        if (strs == null)
            return null;
        
        if (strs.size() == 0)
            return "";
        StringBuilder builder = new StringBuilder();
        
        for (Object key : strs.keySet()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            
            Object value = strs.get(key);
            
            // Only the key and the value are escaped. keyFormat, separator and keyValueSeparator
            // stay raw, so they can carry markup for Html.fromHtml, such as "<b>%s</b>".
            builder.append(String.format(keyFormat, encodeHtml(key.toString())) + keyValueSeparator + encodeHtml(value != null ? value.toString() : ""));
            
        }
        
        return Html.fromHtml(builder.toString());
    }
    
    public static final CharSequence join(Map<?, ?> strs, String separator, String keyValueSeparator, int textColor) {
        if (strs == null)
            return null;
        
        if (strs.size() == 0)
            return "";
        
        SpannableStringBuilder builder = new SpannableStringBuilder();
        
        for (Object key : strs.keySet()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            
            Object value = strs.get(key);
            
            builder.append(key + keyValueSeparator);
            // A textColor of 0 means no span is applied. A null value adds nothing either way.
            if (textColor != 0 && value != null) {
                SpannableString str = new SpannableString(value.toString());
                str.setSpan(new ForegroundColorSpan(textColor), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(str);
            } else {
                if (value != null) {
                    builder.append(value.toString());
                }
            }
        }
        
        return builder;
    }
    
    public static String html2text(String html) {
        // The reluctant match removes each tag from a '<' to the nearest '>', so "<b>x</b>"
        // becomes "x".
        return html.replaceAll("\\<.*?>", "");
    }
    
    public static String replaceHtmlSpecialChars(String html) {
        String result = html2text(html).trim().replaceAll("&nbsp;", " ").replaceAll("\t", " ").replaceAll("\n", " ");
        // One replaceAll pass only halves a run of spaces, since three spaces become two, so the
        // loop repeats until no double space remains.
        while (result.contains("  ")) {
            result = result.replaceAll("  ", " ");
        }
        return result.trim();
    }
    
    public static String formatDouble(Double targetNum) {
        if (targetNum == null) { return ""; }
        // The whole-number test runs on the float value: 3.0 prints "3" and 3.5 prints "3.5".
        if ((targetNum.floatValue() % 1.0F) == 0.0F) {
            return Long.toString(targetNum.longValue());
        } else {
            return Double.toString(targetNum.doubleValue());
        }
    }
    
    public static String formatCommaSepratedNumber(Double targetNum) {
        if (targetNum == null) { return ""; }
        if ((targetNum.floatValue() % 1.0F) == 0.0F) {
            long number = targetNum.longValue();
            return NumberFormat.getNumberInstance(Locale.US).format(number);
        } else {
            // NumberFormat's default of at most three fraction digits applies here, so 1234.5678
            // gives "1,234.568" and 1234567.0 gives "1,234,567".
            return NumberFormat.getNumberInstance(Locale.US).format(targetNum);
        }
    }
    
    public static String formatDouble(Double targetNum, int decimalPlace, boolean useComma) {
        
        if (targetNum == null) { return ""; }
        
        // Whole numbers ignore decimalPlace: for 1234.0, 2 and true the result is "1,234", while
        // 1234.5 gives "1,234.50".
        if ((targetNum.floatValue() % 1.0F) == 0.0F) {
            
            if (useComma) {
                return US_NUMBER_FORMAT.format(targetNum);
            } else {
                return Long.toString(targetNum.longValue());
            }
        }
        
        if (useComma) {
            // String.format uses the default locale, so grouping and decimal marks here follow the
            // device, unlike the US format used for whole numbers.
            return String.format("%,." + decimalPlace + "f", targetNum);
        } else {
            return String.format("%." + decimalPlace + "f", targetNum);
        }
    }
    
    public static final NumberFormat US_NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.US);
    
    public static String formatUSNumber(long targetNum) {
        return US_NUMBER_FORMAT.format(targetNum);
    }
    
    public static boolean equals(String value1, String value2) {
        if (value1 == null && value2 == null) {
            return true;
        }
        
        if (value1 == null && value2 != null) {
            return false;
        }
        
        if (value1 != null && value2 == null) {
            return false;
        }
        
        // Reached only when both values are non-null.
        return value1.equals(value2);
    }
    
    /**
     * @param t_empty_null_as_equal true이면 ""와 null를 반드시 equal로 취급합니다.
     */
    public static boolean equals(String value1, String value2, boolean t_empty_null_as_equal) {
        boolean equal = equals(value1, value2);
        // The length test runs only when plain equality fails, so "" compared with null gives
        // sizes 0 and 0 and returns true.
        if (!equal && t_empty_null_as_equal) {
            int size1 = value1 != null ? value1.length() : 0;
            int size2 = value2 != null ? value2.length() : 0;
            
            if (size1 == 0 && size2 == 0) {
                return true;
            }
        }
        return equal;
    }
}
