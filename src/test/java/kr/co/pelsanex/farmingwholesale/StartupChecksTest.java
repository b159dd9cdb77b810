/*
 * Robolectric tests cover what MainActivity does at start and what its network helper does on
 * success and failure: the versions check that stores metadata and may prompt for an update, the
 * invite and review prompts with their counters and limits, and HttpPostTask's error handling,
 * loading dialog and upload body. The tests share one SharedPreferences file with the app code, so
 * each case seeds keys there before building the activity and reads them back after. Dialogs are
 * found through Robolectric's record of shown dialogs, and button clicks are followed by idling
 * the main looper so their work is done before the asserts. Two cases run a local HttpServer on a
 * free port to answer with chosen JSON.
 */
package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.pelsanex.utility.HttpPostTask;
import kr.co.pelsanex.utility.ProgressDialogUtil;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupChecksTest extends AppTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests seed and read the same preference keys the checks use, so this must be the
        // file and mode the app code opens.
        prefs = app.getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs everything posted to the main looper, including work queued by a button click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own prompts (androidx dialogs), oldest first; the loading dialog is left out. */
    private static List<AlertDialog> alerts() {
        // Keeping only androidx AlertDialogs drops the ProgressDialog; getShownDialogs keeps
        // creation order, so index 0 is the first prompt.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the text view holding the dialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** MainActivity with the versions check already done, so only the test's own requests run. */
    private MainActivity mainWithoutVersionsCheck() {
        // A check time of now with a stored code of 1 makes the check send nothing; apply()
        // updates memory at once, so the activity built next already sees both values.
        prefs.edit().putLong("last_check_update_time", System.currentTimeMillis()).putInt("last_check_version_code", 1).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs a versions check after the 3-hour window has passed and waits for its completion. */
    private void checkAfterWindow(MainActivity activity, int[] runs) {
        // 3 * 60 * 60 * 1000 is 10,800,000 ms, and a further 1000 ms back puts the last check just
        // outside the three-hour window.
        prefs.edit().putLong("last_check_update_time", System.currentTimeMillis() - 3 * 60 * 60 * 1000 - 1000).apply();
        // runs is an array so the lambda can increment it; the count before the call lets the wait
        // target exactly one more completion.
        int before = runs[0];
        MetaDataChecker.checkUpdateAndMetadata(activity, () -> runs[0]++);
        waitUntil(() -> runs[0] == before + 1);
    }

    @Test
    public void versionsCheckStoresMetadataAndRunsOnceInThreeHours() throws Exception {
        // With fresh preferences the first check runs at start and writes last_check_update_time
        // when it completes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> prefs.contains("last_check_update_time"));
        // The check stores each metadata value from the response under its own key.
        assertEquals(50, prefs.getInt("invite_kakao_check_count_limit", 0));
        assertEquals(5000, prefs.getInt("invite_kakao_executed_check_count_limit", 0));
        assertEquals(30, prefs.getInt("review_check_count_limit", 0));
        assertEquals(serverUrl() + "/ad.png", prefs.getString("kakao_ad_image_url", null));
        assertEquals(320, prefs.getInt("kakao_ad_image_width", 0));
        assertEquals(50, prefs.getInt("kakao_ad_image_height", 0));
        assertEquals("acg", prefs.getString("adPriority", null));
        assertEquals(0, prefs.getInt("adfitMarginTop", -1));
        assertEquals("[]", prefs.getString("ad_items", null));
        assertEquals(2, ((List<?>) JSONValue.parse(prefs.getString("content_ad_items", ""))).size());
        assertTrue("server code 1 is not above the app's 1", alerts().isEmpty());

        // Within 3 hours no request is sent; once the window has passed the check runs again.
        int[] runs = {0};
        // Inside the window this call sends nothing, and the final count of 1 shows it never calls
        // its callback.
        MetaDataChecker.checkUpdateAndMetadata(activity, () -> runs[0]++);
        checkAfterWindow(activity, runs);
        MetaDataChecker.checkUpdateAndMetadata(activity, () -> runs[0]++);
        // A fixed sleep then an idle gives any stray request time to finish before the count is
        // read.
        Thread.sleep(500);
        idle();
        assertEquals(1, runs[0]);

        // A new version code asks at once, within the window; the same code then waits again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        MetaDataChecker.checkUpdateAndMetadata(activity, () -> runs[0]++);
        waitUntil(() -> runs[0] == 2);
        MetaDataChecker.checkUpdateAndMetadata(activity, () -> runs[0]++);
        Thread.sleep(500);
        idle();
        assertEquals(2, runs[0]);
    }

    @Test
    public void updateDialogAndDoNotShowAgainUntilThe101stCheck() {
        // versionCode 0 is below the server's code 1, so the first check shows the update dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> alerts().size() == 1);
        AlertDialog update = alerts().get(0);
        assertEquals(activity.getString(R.string.update_description), message(update));
        assertEquals(activity.getString(R.string.update_notification),
                ((TextView) update.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Neutral is the do-not-show-again choice: it stores the offered code 1 and starts the
        // skip count at 1.
        click(update, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, prefs.getInt("update_dont_show_again_version_code", 0));
        assertEquals(1, prefs.getInt("update_dont_show_count", 0));

        int[] runs = {0};
        // A later check for the same code shows no new dialog and only raises the skip count.
        checkAfterWindow(activity, runs);
        assertEquals(1, alerts().size());
        assertEquals(2, prefs.getInt("update_dont_show_count", 0));

        // At 101 the next check shows the dialog again and restarts the count at 1.
        prefs.edit().putInt("update_dont_show_count", 101).apply();
        checkAfterWindow(activity, runs);
        assertEquals(2, alerts().size());
        assertEquals(1, prefs.getInt("update_dont_show_count", 0));
        // Positive opens the store page for the app's own package.
        click(alerts().get(1), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void invitePromptSendsKakaoLinkAndReviewPromptResets() {
        // Each counter sits one below its limit (2 of 3, 1 of 2), so the increment at start
        // reaches both limits and both prompts show, invite first.
        prefs.edit().putInt("invite_kakao_check_count_limit", 3).putInt("invite_kakao_check_count", 2)
                .putInt("invite_kakao_executed_check_count_limit", 5)
                .putInt("review_check_count_limit", 2).putInt("review_check_count", 1)
                .putString("kakao_ad_image_url", serverUrl() + "/ad.png").putInt("kakao_ad_image_width", 320)
                .putInt("kakao_ad_image_height", 50).putString("web_url", "https://example.com/app").apply();
        MainActivity activity = mainWithoutVersionsCheck();
        List<AlertDialog> shown = alerts();
        assertEquals(2, shown.size());
        assertEquals(activity.getString(R.string.invite_kakao_message), message(shown.get(0)));
        assertEquals(activity.getString(R.string.review_required_message), message(shown.get(1)));

        // Declining the review resets its counter to 0 and leaves review_executed false.
        click(shown.get(1), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt("review_check_count", -1));
        assertFalse(prefs.getBoolean("review_executed", true));
        // Accepting the invite resets its counter, marks it executed and starts an ACTION_SEND
        // intent carrying the app name, web_url as the text's last line and the stored image
        // settings.
        click(shown.get(0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("invite_kakao_check_count", -1));
        assertTrue(prefs.getBoolean("invite_kakao_executed", false));

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://example.com/app"));
        assertEquals(serverUrl() + "/ad.png", send.getStringExtra("image_url"));
        assertEquals(320, send.getIntExtra("image_width", 0));
        assertEquals(50, send.getIntExtra("image_height", 0));
    }

    @Test
    public void promptCountersAndLimits() {
        MainActivity activity = mainWithoutVersionsCheck();
        // Missing limits (-1) turn both prompts off; the counters still go up.
        assertEquals(1, prefs.getInt("invite_kakao_check_count", 0));
        assertEquals(1, prefs.getInt("review_check_count", 0));
        assertTrue(alerts().isEmpty());

        // After an invite the executed limit applies; a started review never prompts again.
        prefs.edit().putBoolean("invite_kakao_executed", true).putInt("invite_kakao_check_count_limit", 2)
                .putInt("invite_kakao_executed_check_count_limit", 3).putBoolean("review_executed", true)
                .putInt("review_check_count_limit", 1).apply();
        // Counters go from 1 to 2; once executed, the invite uses the executed limit of 3 instead
        // of 2, and review_executed stops the review whatever its count.
        Promoter.checkPromotion(activity);
        assertTrue(alerts().isEmpty());
        assertEquals(2, prefs.getInt("invite_kakao_check_count", 0));
        assertEquals(2, prefs.getInt("review_check_count", 0));
        // The third check takes the invite counter to 3, the executed limit, so one invite prompt
        // shows.
        Promoter.checkPromotion(activity);
        assertEquals(1, alerts().size());
        // Declining resets the counter and clears invite_kakao_executed, so the lower limit
        // applies again, and no activity is started.
        click(alerts().get(0), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt("invite_kakao_check_count", -1));
        assertFalse(prefs.getBoolean("invite_kakao_executed", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Review on a device with no app store: nothing opens, so the review is still to be done.
        prefs.edit().putBoolean("review_executed", false).apply();
        // checkActivities(true) makes startActivity throw when no activity matches the intent, as
        // on a device without a store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Promoter.checkPromotion(activity);
        // The review prompt is the newest alert; pressing yes finds nothing to open, so
        // review_executed stays false.
        click(alerts().get(alerts().size() - 1), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("review_executed", true));
    }

    /**
     * Posts on the thread pool and puts the JSON in answer[0] whatever the outcome; on failure it
     * shows the app's usual error toast.
     */
    private HttpPostTask post(Context context, String url, JSONObject[] answer) {
        HttpPostTask task = new HttpPostTask(context);
        task.urlString = url;
        task.onResponseListener = (t, success, json) -> {
            answer[0] = json;
            if (!success) SuperActivity.toastErrorMessage(context, json);
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    @Test
    public void failedRequestToastsTheServersMessage() {
        MainActivity activity = mainWithoutVersionsCheck();
        JSONObject[] answer = {null};
        // The reply is a failure; json-simple parses whole numbers as Long, hence 1003L, and the
        // server's message is toasted unchanged.
        post(activity, S.URL_MAFRA_V3_PRICE, answer);
        waitUntil(() -> answer[0] != null);
        assertEquals(1003L, answer[0].get("error_code"));
        String message = (String) answer[0].get("message");
        // The regex needs at least one Hangul syllable in the message.
        assertTrue(message.matches(".*[가-힣].*"));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateRequiredUnreachableServerAndNotLoginErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The error code is the request path without its leading slash, so /1016 and /1002
            // pick the error each step needs.
            byte[] body = ("{\"result\":\"failed\",\"error_code\":" + ex.getRequestURI().getPath().substring(1)
                    + ",\"message\":\"새 버전이 필요합니다\",\"update_url\":\"https://example.com/update\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is known up front, so the body goes out with a fixed Content-Length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            MainActivity activity = mainWithoutVersionsCheck();
            JSONObject[] answer = {null};
            // Error 1016 opens an update dialog with the server's message; its positive button
            // opens update_url and finishes the activity.
            post(activity, base + "/1016", answer);
            waitUntil(() -> answer[0] != null);
            AlertDialog update = alerts().get(0);
            assertEquals("새 버전이 필요합니다", message(update));
            assertEquals(activity.getString(R.string.update), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            click(update, DialogInterface.BUTTON_POSITIVE);
            assertEquals("https://example.com/update", shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(activity.isFinishing());

            answer[0] = null;
            // Port 1 on localhost normally refuses the connection, which yields the task's own
            // error code 5003 and the generic post-failed toast.
            post(activity, "http://127.0.0.1:1/x", answer);
            waitUntil(() -> answer[0] != null);
            // 5003 compares as an Integer, so this error object was built by the task and not
            // parsed from a response.
            assertEquals(5003, answer[0].get("error_code"));
            assertEquals(activity.getString(R.string.error_http_post_failed), ShadowToast.getTextOfLatestToast());

            // The not-login error reaches no listener, but its loading dialog still closes.
            answer[0] = null;
            HttpPostTask notLogin = post(activity, base + "/1002", answer);
            // The loading dialog is read right after execute, while the request is still pending.
            ProgressDialog loading = ProgressDialogUtil.progressDialog;
            assertTrue(loading.isShowing());
            waitUntil(() -> notLogin.getStatus() == AsyncTask.Status.FINISHED);
            assertNull(answer[0]);
            assertFalse(loading.isShowing());

            // A forced show with no dialog open counts once, so a nested show shares its dialog.
            ProgressDialogUtil.showProgress(activity, null, true, true);
            // The nested show and the first dismiss only move the count, so the dialog stays up
            // until the second dismiss clears the static field.
            ProgressDialogUtil.showProgress(activity);
            ProgressDialogUtil.dismissProgress();
            assertTrue(ProgressDialogUtil.progressDialog.isShowing());
            ProgressDialogUtil.dismissProgress();
            assertNull(ProgressDialogUtil.progressDialog);
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void uploadSendsTheParamsAndTheFileAsNamedParts() throws Exception {
        String[] received = {null};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The raw multipart body is kept as text so the asserts can search it for each part.
            received[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of 0 tells HttpServer to send the reply chunked.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"result\":\"succeed\"}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        try {
            File file = new File(app.getCacheDir(), "photo.jpg");
            Files.write(file.toPath(), "image".getBytes(StandardCharsets.UTF_8));
            HttpPostTask task = new HttpPostTask(app);
            task.urlString = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            task.file = file;
            task.params = Map.of("scode", "060101");
            task.showProgress = false;
            // With showProgress off, doInForeground sends the request on the test thread, so
            // received is set when it returns.
            task.doInForeground();
            // Each field is a form-data part with its name and value set off by CRLFs; the file
            // part adds filename with no space after the semicolon.
            assertTrue(received[0], received[0].contains("form-data; name=\"scode\"\r\n\r\n060101\r\n"));
            assertTrue(received[0], received[0].contains("form-data; name=\"file\";filename=\"photo.jpg\"\r\n\r\nimage\r\n"));
        } finally {
            server.stop(0);
        }
    }
}
