/*
 * Checks the server for a newer Android build and copies server-supplied settings into the
 * "farming_wholesale" preferences. Once a successful check has stamped the time, further checks
 * are skipped for three hours while the installed build stays the same. checkUpdateAndMetadata
 * reads and writes the throttle keys, then posts to S.URL_VERSIONS on a pool thread. On a
 * successful response, saveMetadata stores the settings first, showUpdateDialog may then offer an
 * update, and the time stamp and completion come last. The method returns before the response
 * arrives.
 */
package kr.co.pelsanex.farmingwholesale;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import kr.co.pelsanex.utility.HttpPostTask;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MetaDataChecker {
    /**
     * Used for preferences, package lookup, the HTTP task and the dialog builder, and kept for as
     * long as a request is pending.
     */
    private Context context;

    public MetaDataChecker(Context context) {
        this.context = context;
    }

    /**
     * Creates a checker and starts the check; the returned object is handed back before the
     * request finishes.
     */
    public static MetaDataChecker checkUpdateAndMetadata(Context context, Runnable completion) {
        MetaDataChecker metaDataChecker = new MetaDataChecker(context);
        metaDataChecker.checkUpdateAndMetadata(completion);
        return metaDataChecker;
    }

    public void checkUpdateAndMetadata(Runnable completion) {
        SharedPreferences preferences = context.getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE);

        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The throttle applies only while the stored build code equals the installed one, so
            // after an app update the check runs regardless of the stored time.
            if (preferences.getInt("last_check_version_code", 0) == versionCode) {
                long lastCheckUpdateTime = preferences.getLong("last_check_update_time", 0);
                // 3 * 60 * 60 * 1000 is 10,800,000 ms, three hours. Returning here skips both the
                // request and the completion. The time stamp is written only after a successful
                // response, so a failed request is tried again on the next call.
                if (System.currentTimeMillis() - lastCheckUpdateTime < 3 * 60 * 60 * 1000) {
                    return;
                }
            }
            // Stored before the request, so the next call compares against this build even if this
            // request fails.
            preferences.edit().putInt("last_check_version_code", versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the throttle is skipped and the request still goes out.
            e.printStackTrace();
        }

        HttpPostTask task = new HttpPostTask(context);
        task.urlString = S.URL_VERSIONS;
        task.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask httpPostTask, boolean success, JSONObject json) {
                // On failure nothing is saved, no time stamp is written and the completion is not
                // run.
                if (success) {
                    saveMetadata(json);

                    // -1 marks a failed lookup. The early return below then skips the dialog, the
                    // time stamp and the completion, although the metadata is already saved.
                    int currentVersionCode = -1;
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                0);
                        currentVersionCode = packageInfo.versionCode;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (currentVersionCode < 0)
                        return;

                    JSONObject androidVersionInfo = (JSONObject) json.get("android");
                    int versionCode = JSONUtil.getInt(androidVersionInfo, "current_code");
                    // Example: with installed build 41 and server current_code 42,
                    // showUpdateDialog(42) runs; an equal or lower server code shows nothing.
                    if (versionCode > currentVersionCode) {
                        showUpdateDialog(versionCode);
                    }

                    // Written whether or not the dialog was shown, which starts the next
                    // three-hour quiet period.
                    context.getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).edit().putLong("last_check_update_time", System.currentTimeMillis()).apply();

                    if (completion != null)
                        completion.run();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts of zero or less fall back to fixed values (invite 50, executed invite 5000, review
     * 30). An image URL that StringUtil.isEmpty rejects is stored as "", null ad arrays are stored
     * as "" and a null ad priority as "acg". The iOS build, image sizes and adfit margin are
     * stored as JSONUtil.getInt returns them.
     */
    private void saveMetadata(JSONObject json) {
        JSONObject iosVersionInfo = (JSONObject) json.get("ios");
        int iosCurrentBuild = JSONUtil.getInt(iosVersionInfo, "current_build");
        JSONObject metadata = (JSONObject) json.get("metadata");
        int kakaoInviteFriendInCheckCount = JSONUtil.getInt(metadata, "kakao_invite_check_count");
        int kakaoInviteFriendInExecutedCheckCount = JSONUtil.getInt(metadata, "kakao_invite_executed_check_count");
        int reviewCheckCount = JSONUtil.getInt(metadata, "review_check_count");
        String kakaoAdImageUrl = (String)metadata.get("kakao_ad_image_url");
        int kakaoAdImageWidth = JSONUtil.getInt(metadata, "kakao_ad_image_width");
        int kakaoAdImageHeight = JSONUtil.getInt(metadata, "kakao_ad_image_height");

        JSONArray adItems = (JSONArray) json.get("ad_items");
        JSONArray contentAdItems = (JSONArray) json.get("content_ad_items");
        String adPriority = (String)json.get("ad_priority");
        int adfitMarginTop = JSONUtil.getInt(json, "adfit_margin_top");

        if (kakaoInviteFriendInCheckCount <= 0)
            kakaoInviteFriendInCheckCount = 50;
        if (kakaoInviteFriendInExecutedCheckCount <= 0)
            kakaoInviteFriendInExecutedCheckCount = 5000;

        if (reviewCheckCount <= 0)
            reviewCheckCount = 30;

        if (StringUtil.isEmpty(kakaoAdImageUrl)) {
            kakaoAdImageUrl = "";
        }

        // All keys go into one editor and one apply, and the ad arrays are kept as JSON text that
        // readers must parse back.
        context.getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).edit()
                .putInt("ios_current_build", iosCurrentBuild)
                .putInt("invite_kakao_check_count_limit", kakaoInviteFriendInCheckCount)
                .putInt("invite_kakao_executed_check_count_limit", kakaoInviteFriendInExecutedCheckCount)
                .putInt("review_check_count_limit", reviewCheckCount)
                .putString("kakao_ad_image_url", kakaoAdImageUrl)
                .putInt("kakao_ad_image_width", kakaoAdImageWidth)
                .putInt("kakao_ad_image_height", kakaoAdImageHeight)
                .putString("ad_items", adItems != null ? adItems.toJSONString() : "")
                .putString("content_ad_items", contentAdItems != null ? contentAdItems.toJSONString() : "")
                .putString("adPriority", adPriority != null ? adPriority : "acg")
                .putInt("adfitMarginTop", adfitMarginTop)
                .apply();
    }

    /**
     * The parameter is the server's latest build code, not the installed one. A do-not-show-again
     * choice covers that build and every lower one; for those builds the dialog is held back while
     * a counter climbs.
     */
    private void showUpdateDialog(final int currentVersionCode) {
        SharedPreferences preferences = context.getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE);
        int updateDontShowAgainVersionCode = preferences.getInt("update_dont_show_again_version_code", 0);
        // A server build newer than the one the user dismissed fails this test, so it is offered
        // at once.
        if (updateDontShowAgainVersionCode >= currentVersionCode) {
            int updateDontShowCount = preferences.getInt("update_dont_show_count", 0);
            // Trace: the neutral button stores count 1. The next calls see counts 1 through 100,
            // are held back and leave 101 stored. The call after that sees 101, resets the count
            // to 1 and shows the dialog, which starts the cycle again.
            if (updateDontShowCount <= 100) {
                preferences.edit().putInt("update_dont_show_count", updateDontShowCount + 1).apply();
                return;
            } else {
                preferences.edit().putInt("update_dont_show_count", 1).apply();
            }
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The market: scheme needs an app that handles it; if none is found, the same
                // details page is opened over https instead.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String packageName = context.getPackageName();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {

                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // Remembers the offered build and restarts the suppression count at 1. The
                    // negative button stores nothing, so the dialog returns on the next check that
                    // is not throttled.
                    context.getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).edit().putInt("update_dont_show_again_version_code", currentVersionCode).putInt("update_dont_show_count", 1).apply();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update_notification);
        builder.setMessage(R.string.update_description);
        builder.setPositiveButton(R.string.update_execute, onClickListener);
        builder.setNegativeButton(R.string.update_later, onClickListener);
        builder.setNeutralButton(R.string.update_do_not_show_again, onClickListener);
        builder.show();
    }

}
