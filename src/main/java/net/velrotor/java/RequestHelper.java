/*
 * Blocking HTTP helpers built on HttpURLConnection that return the response body as bytes or as a
 * decoded string. Each request sets fixed timeouts, adds the caller's headers and attaches the
 * cookies saved for the URL's host. It then reads the whole body and stores the response's
 * Set-Cookie headers for that host. The cookie stores live in one static map shared by every call,
 * and the two cookie methods are synchronized on the class to guard it. Failures are printed and
 * turned into an empty array or empty string rather than thrown.
 */
package net.velrotor.java;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Http 요청 헬퍼 클래스
 *
 */
public class RequestHelper {

    /**
     * Keyed by exact host name, so a subdomain gets its own store. A host's entry is created on
     * its first response and is never removed.
     */
    private static Map<String, CookieManager> cookieManagers = new HashMap<>();
    private static final String CUSTOM_USER_AGENT = null;
    /**
     * Values are milliseconds: 10 seconds to connect and 30 seconds between reads.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 1000 * 10;
    private static final int DEFAULT_READ_TIMEOUT = 1000 * 30;

    public RequestHelper() {
    }

    public static String getHttpSource(String urlString, String charset) {
        return getHttpSource(urlString, charset, null);
    }

    public static String getHttpSource(String urlString, String charset, Map<String, String> additionalRequestProperties) {

        byte[] bytes = getHttpBytes(urlString, charset, additionalRequestProperties);

        String source = "";

        try {
            // A bad charset name yields "", because the decoding error is printed, not thrown.
            source = new String(bytes, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return source;
    }

    public static byte[] getHttpBytes(String urlString, String charset, Map<String, String> additionalRequestProperties) {
        return getHttpBytes(urlString, charset, additionalRequestProperties, null);
    }

    public static final String KEY_URL_STRING = "urlString";
    public static final String KEY_ADDITIONAL_REQUEST_PROPERTIES = "additionarRequestProperties";

    /**
     * The listener, when given, is called on the calling thread after each chunk is read.
     */
    public static byte[] getHttpBytes(String urlString, String charset, Map<String, String> additionalRequestProperties, RequestHelper.RequestHelperListener listener) {

        URL url;

        try {
            url = new URL(urlString);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }

        // Handed to the listener with each chunk, so one listener can tell which request the
        // progress belongs to.
        Map<String, Object> params = new HashMap<>();

        params.put(KEY_URL_STRING, urlString);
        params.put(KEY_ADDITIONAL_REQUEST_PROPERTIES, additionalRequestProperties);

        try {

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);

            // Headers and cookies must be set before getInputStream, which opens the connection.
            // Cookies are added after the caller's headers, so a caller-supplied Cookie header is
            // replaced whenever the host has stored cookies.
            addRequestProperties(httpURLConnection, additionalRequestProperties);
            addRequestCookies(httpURLConnection);

            if (StringUtil.isNotEmpty(CUSTOM_USER_AGENT)) {
                httpURLConnection.setRequestProperty("User-Agent", CUSTOM_USER_AGENT);
            }

            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] temp = new byte[4096];
            int progress = 0;

            int read;
            // read returns -1 at end of stream. progress is the running byte total, so chunks of
            // 4096, 4096 and 1808 report 4096, 8192 and 10000.
            while ((read = bis.read(temp)) > 0) {
                baos.write(temp, 0, read);
                progress += read;
                if (listener != null) {
                    listener.onDataReceived(params, read, progress);
                }
            }

            // Set-Cookie headers are read from the connection before it is disconnected.
            processSetCookie(httpURLConnection);
            bis.close();
            httpURLConnection.disconnect();

            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static String postHttpSource(String urlString, String charset, String postRequestBody) {
        return postHttpSource(urlString, charset, postRequestBody, null);
    }

    public static String postHttpSource(String urlString, String charset, String postRequestBody, Map<String, String> additionalRequestProperties) {

        URL url;

        try {
            url = new URL(urlString);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        try {

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);

            addRequestProperties(httpURLConnection, additionalRequestProperties);
            addRequestCookies(httpURLConnection);

            if (StringUtil.isNotEmpty(CUSTOM_USER_AGENT)) {
                httpURLConnection.setRequestProperty("User-Agent", CUSTOM_USER_AGENT);
            }

            // With an empty body no method is set, so the request stays a GET. Otherwise the body
            // is encoded with the same charset that later decodes the response.
            if (StringUtil.isNotEmpty(postRequestBody)) {

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);

                OutputStream out = httpURLConnection.getOutputStream();

                out.write(postRequestBody.getBytes(charset));
                out.flush();
                out.close();
            }

            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] temp = new byte[4096];

            int read;
            while ((read = bis.read(temp)) > 0) {
                baos.write(temp, 0, read);
            }

            processSetCookie(httpURLConnection);
            bis.close();
            httpURLConnection.disconnect();

            return new String(baos.toByteArray(), charset);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public interface RequestHelperListener {
        void onDataReceived(Map<String, Object> params, int read, int progress);
    }

    public static void addRequestProperties(HttpURLConnection httpURLConnection, Map<String, String> mapReq) {

        if (ValueUtil.isEmpty(mapReq)) {
            return;
        }

        Set<String> keys = mapReq.keySet();

        for (String key : keys) {
            // addRequestProperty appends, so a name already on the connection gets a second value
            // instead of being replaced.
            httpURLConnection.addRequestProperty(key, mapReq.get(key));
        }
    }

    public static synchronized void addRequestCookies(HttpURLConnection httpURLConnection) {

        String host = httpURLConnection.getURL().getHost();
        CookieManager cookieManager = cookieManagers.get(host);

        if (cookieManager == null) {
            return;
        }

        if (cookieManager.getCookieStore().getCookies().size() > 0) {
            // Each stored cookie's string form is joined with ";" into one Cookie header.
            httpURLConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
        }
    }

    public static synchronized void processSetCookie(HttpURLConnection httpURLConnection) {

        String host = httpURLConnection.getURL().getHost();
        CookieManager cookieManager = cookieManagers.get(host);

        if (cookieManager == null) {
            // The store is created even when the response sets no cookies.
            cookieManager = new CookieManager();
            cookieManagers.put(host, cookieManager);
        }

        List<String> cookies = httpURLConnection.getHeaderFields().get("Set-Cookie");

        if (cookies != null) {

            for (String cookie : cookies) {

                // Only the first cookie parsed from each header is kept. Storing with a null URI
                // keeps it independent of the request path. A header that does not parse is
                // skipped, so the body already read is still returned.
                try {
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void removeCache(String key) {
    }

    public static void removeCache(String key, String method) {
    }

    /**
     * Builds a form body by URL-encoding each key and value and joining the pairs with
     * StringUtil.join and "&", so {a: "1 2"} gives "a=1+2". Pairs follow the map's key order. With
     * an unsupported charset, every pair is skipped.
     */
    public static String convertRequestBody(Map<String, String> data, String charset) {

        List<String> items = new ArrayList<>();

        for (String key : data.keySet()) {
            try {

                String value = data.get(key);

                items.add(URLEncoder.encode(key, charset) + "=" + URLEncoder.encode(value, charset));
            } catch (UnsupportedEncodingException ignored) {}
        }

        return StringUtil.join(items, "&");
    }
}
