/*
 * Runs an HTTP POST on an AsyncTask and hands the parsed JSON reply to a listener. Without a file,
 * params go out as a URL-encoded form; with a file, each param and then the file are sent as
 * multipart parts. A static cookieManager stores cookies from Set-Cookie headers and sends them on
 * later requests from any task. onPreExecute shows a counted progress dialog, and doInBackground
 * returns a JSONObject, null or the thrown Exception. onPostExecute turns that result into a
 * success flag, calls onResponseListener and dismisses the dialog, so callers set the public
 * fields before executing.
 */
package kr.co.pelsanex.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HttpPostTask extends AsyncTask<Object, Object, Object> {
    /** 쿠키 객체 */
    public static CookieManager cookieManager = new CookieManager();

    /** 서버 요청 결과 */
    private boolean isSuccess;

    /**
     * When set, the request becomes a multipart upload; if the file does not exist, no request is
     * made at all.
     */
    public File file;

    /**
     * 업로드 중일때 Dialog 에 표시할 메세지
     */
    public String progressMessage;

    /**
     * 다이얼로그 취소 가능여부.
     */
    public boolean cancelable = true;

    /**
     * 프로그레스바 표시 여부.
     * true 일 경우 프로그레스바를 표시한다.
     */
    public boolean showProgress = true;

    /**
     * 업로드할 파일의 크기
     */
    public long uploadfileSize;

    /**
     * A String[] or List value is sent as repeated "key[]" pairs; any other non-null value is sent
     * through toString.
     */
    public Map<String, ?> params;

    public OnResponseListener onResponseListener;

    /**
     * Called from doInBackground, so it runs on the worker thread whenever the task is executed
     * normally.
     */
    public OnProgressListener onProgressListener;

    /**
     * HTTP Response Listener
     */
    public interface OnResponseListener {
        void onResponse(HttpPostTask httpPostTask, boolean isSuccess, JSONObject jsonResponse);
    }

    public interface OnProgressListener {
        void onProgress(HttpPostTask httpPostTask, long curFileSize, long totFileSize);
    }

    public String urlString;

    public Context context;

    private HttpPostTask() {

    }

    /**
     * 생성자
     */
    public HttpPostTask(Context context) {
        this.context = context;
    }

    /**
     * HTTP POST TASK 에 전달할 파라미터를 생성한다.
     */
    public static String generateRequestBody(Map<String, ?> params) {
        if(params == null || params.size() == 0) {
            return "";
        }

        try {
            List<String> paramsString = new ArrayList<String>();

            for(String key : params.keySet()) {
                String encodedPairString;

                Object obj = params.get(key);
                if(obj instanceof String[]) {
                    for(String value : (String[]) obj) {
                        encodedPairString = URLEncoder.encode(key + "[]", "utf-8") + "=" + URLEncoder.encode(value, "utf-8");
                        if(StringUtil.isNotEmpty(encodedPairString)) {
                            paramsString.add(encodedPairString);
                        }
                    }
                } else if(obj instanceof List) {
                    for(Object o : ((List) obj)) {
                        encodedPairString = URLEncoder.encode(key + "[]", "utf-8") + "=" + URLEncoder.encode(o.toString(), "utf-8");
                        if(StringUtil.isNotEmpty(encodedPairString)) {
                            paramsString.add(encodedPairString);
                        }
                    }
                } else if(obj != null) {
                    // A null value is left out, so its pair is not sent.
                    String value = obj.toString();
                    encodedPairString = URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(value, "utf-8");
                    if(StringUtil.isNotEmpty(encodedPairString)) {
                        paramsString.add(encodedPairString);
                    }
                }
            }

            return StringUtil.join(paramsString, "&");
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private String generateRequestBody() {
        return generateRequestBody(params);
    }

    /**
     * Runs the pre step, the request and the post step one after another on the calling thread,
     * with blocking network I/O and no AsyncTask threading.
     */
    public void doInForeground(Object... params) {
        onPreExecute();
        onPostExecute(doInBackground(params));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Every show goes through the counting utility and is matched by one dismiss in
        // onPostExecute.
        if(showProgress) {
            ProgressDialogUtil.showProgress(context, progressMessage, cancelable);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // 파일 업로드의 경우 해당 파일이 존재하지 않을경우 서버에 요청을 하지 않고 success false 를 리턴한다.
        if(file != null && !file.exists()) {
            isSuccess = false;
            return null;
        }

        isSuccess = false;
        try {
            // The body is encoded once here and is either sent as is or split back into parts for
            // multipart.
            String body = generateRequestBody();

            URL url = new URL(urlString);

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            // 파일 업로드의 경우
            if(file != null) {
                // 업로드할 파일의 크기
                uploadfileSize = file.length();
                // 업로드할 파일명
                String fileName = file.getName();

                // 출력 가능하도록 설정
                httpConnection.setUseCaches(false);
                httpConnection.setDoOutput(true);

                if(cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                // HTTP 요청 메소드를 POST로 설정
                httpConnection.setRequestMethod("POST");

                // 헤더 설정
                httpConnection.setRequestProperty("Connection", "Keep-Alive");
                httpConnection.setRequestProperty("Cache-Control", "no-cache");

                // In this branch each param is written as its own part, before the file part.
                final String BOUNDARY = "*****";
                // multipart/form-data 로 파라미터 전송
                httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                // DataOutputStream을 생성하여 파일 데이터 전송
                DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
                if(StringUtil.isNotEmpty(body)) {
                    // Each pair is split at its first "=" and URL-decoded back to plain text;
                    // splitting on "&" cannot cut a value, because URLEncoder escapes both "&" and
                    // "=".
                    for(String pair : body.split("&")) {
                        String[] nameValue = pair.split("=", 2);
                        dataOutputStream.writeBytes("--" + BOUNDARY + "\r\n");
                        dataOutputStream.write(("Content-Disposition: form-data; name=\"" + URLDecoder.decode(nameValue[0], "utf-8") + "\"\r\n\r\n").getBytes("utf-8"));
                        dataOutputStream.write((URLDecoder.decode(nameValue[1], "utf-8") + "\r\n").getBytes("utf-8"));
                    }
                }
                dataOutputStream.writeBytes("--" + BOUNDARY + "\r\n");
                // The file part header carries the file's name but no Content-Type.
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + "\r\n");
                dataOutputStream.writeBytes("\r\n");

                BufferedInputStream fileIs = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[1024];

                long total = 0;
                long prevBlocks = 0;

                // 파일을 stream으로 읽어들여 서버로 전송
                int len;
                while ((len = fileIs.read(buffer)) >= 0) {
                    dataOutputStream.write(buffer, 0, len);

                    total += len;

                    // Progress is reported each time another 102400 bytes have been sent; a
                    // 250000-byte file reports at about 102400, at about 204800, and finally once
                    // more below.
                    long curBlocks = total / (1024 * 100);
                    if (curBlocks > prevBlocks) {
                        prevBlocks = curBlocks;

                        if (onProgressListener != null) {
                            onProgressListener.onProgress(this, total, uploadfileSize);
                        }
                    }
                }

                // The final call reports the exact total, so even a file under one block reaches
                // the listener at least once.
                if(onProgressListener != null) {
                    onProgressListener.onProgress(this, total, uploadfileSize);
                }

                fileIs.close();

                dataOutputStream.writeBytes("\r\n");
                dataOutputStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                dataOutputStream.flush();
                dataOutputStream.close();
            } else {
                httpConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");

                if(cookieManager.getCookieStore().getCookies().size() > 0) {
                    httpConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }

                httpConnection.setRequestMethod("POST");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setUseCaches(false);
                httpConnection.setDefaultUseCaches(false);
                OutputStream outputStream = httpConnection.getOutputStream();

                // After URL encoding the body is plain ASCII, so the writer's charset does not
                // change the bytes.
                OutputStreamWriter wr = new OutputStreamWriter(outputStream);
                wr.write(body);
                wr.flush();

                wr.close();
            }

            // Cookies are stored before the body is read, so the next request sends them even if
            // parsing this reply fails.
            processSetCookie(httpConnection);

            // For an HTTP error status HttpURLConnection throws here, and the catch below returns
            // that exception.
            InputStream inputStream = httpConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();

            String currentLine;
            int lineIndex = 0;
            // Lines are rejoined with "\n", which drops a trailing newline.
            while ((currentLine = bufferedReader.readLine()) != null) {
                if (lineIndex > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(currentLine);
                lineIndex++;
            }

            inputStream.close();
            httpConnection.disconnect();

            String jsonString = stringBuilder.toString();
            // A body that is not JSON parses to null, and a JSON array throws ClassCastException,
            // which is caught below.
            JSONObject jsonResponse = (JSONObject) JSONValue.parse(jsonString);

            // An empty or unparseable body returns null, and the listener then receives (false,
            // null).
            if (StringUtil.isEmpty(jsonString) == false) {
                if (jsonResponse != null) {
                    isSuccess = true;
                    return jsonResponse;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            isSuccess = false;
            // The exception is returned as a value so that onPostExecute can turn it into error
            // JSON.
            return e;
        }
    }

    private void processSetCookie(URLConnection connection) {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        // Each Set-Cookie header value is parsed and stored separately.
        List<String> cookiesHeader = headerFields.get("Set-Cookie");
        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                // Only the first cookie parsed from each Set-Cookie header is kept, stored with no
                // URI. A header that does not parse is skipped.
                try {
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        JSONObject jsonResponse = null;

        if(o instanceof Exception) {
            jsonResponse = JSONUtil.getErrorJson(context, kr.co.pelsanex.farmingwholesale.Error.ERROR_CODE_HTTP_POST_FAILED, null);
        }
        if(o instanceof JSONObject) {
            jsonResponse = (JSONObject) o;
        }

        if(jsonResponse != null) {
            Object result = jsonResponse.get("result");
            if(result != null && result instanceof String) {
                isSuccess = "succeed".equals(result);
            }

            if(isSuccess == false) {
                int errorCode = JSONUtil.getInt(jsonResponse, "error_code");

                // With error code 1002 the listener is never called, but the dialog is still
                // dismissed.
                if(errorCode == kr.co.pelsanex.farmingwholesale.Error.ERROR_CODE_NOT_LOGIN) {
                    if(showProgress) {
                        ProgressDialogUtil.dismissProgress();
                    }
                    return;
                }
            }

            if(onResponseListener != null) {
                onResponseListener.onResponse(this, isSuccess, jsonResponse);
            }
        } else {
            // With no JSON at all the listener gets a null response, so every caller must handle
            // jsonResponse being null.
            if(onResponseListener != null) {
                onResponseListener.onResponse(this, false, null);
            }
        }

        // Matches the show in onPreExecute, keeping the dialog's open count balanced.
        if(showProgress) {
            ProgressDialogUtil.dismissProgress();
        }
    }
}
