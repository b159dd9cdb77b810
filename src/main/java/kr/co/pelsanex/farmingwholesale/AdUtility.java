/*
 * Loads a list of house ads stored as a JSON array under a preference key, drops ads for apps
 * already installed, and shows one ad's images or texts in a given layout. processAd binds the
 * layout's views to an AdController and loads the list. showNextAdItem picks an ad, and
 * showNextAdContent shows its next image or text and schedules itself again every 15 seconds on
 * the main thread. The indices currentAdItem and currentAdContent are shared by display and click
 * handling. onActivityPause stops the timer and onActivityResume starts the rotation again, and a
 * click opens the installed app, its store page or the ad's link.
 */
package kr.co.pelsanex.farmingwholesale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.pelsanex.farmingwholesale.dataobject.AdItem;

import net.velrotor.android.ASImageView;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class AdUtility {
    private final List<AdItem> adItemList = new ArrayList<>();
    private String adItemsPrefKey;

    /**
     * Index into adItemList of the ad shown, or -1 when none has been picked; currentAdContent is
     * the index into that ad's images or texts.
     */
    private int currentAdItem = -1;
    private int currentAdContent = -1;

    public AdUtility(String adItemsPrefKey) {
        this.adItemsPrefKey = adItemsPrefKey;
    }

    private AdController adController;

    public void processAd(Activity activity) {
        // Once the list holds items, later processAd calls return early and leave the first bound
        // view in use.
        if (adItemList.size() > 0) return;

        adController = new AdController();
        adController.initWithContentView(activity.findViewById(android.R.id.content));
        postProcessAd(activity);
    }

    public void processAd(Activity activity, Fragment fragment) {
        if (adItemList.size() > 0) return;

        adController = new AdController();
        adController.initWithContentView(fragment.getView());
        postProcessAd(activity);
    }

    public void processAd(Activity activity, View adView) {
        if (adItemList.size() > 0) return;

        adController = new AdController();
        adController.initWithContentView(adView);
        postProcessAd(activity);
    }

    private void postProcessAd(Context context) {
        SharedPreferences shared = context.getSharedPreferences("farming_wholesale", Activity.MODE_PRIVATE);
        String adItems = shared.getString(adItemsPrefKey, null);
        // A missing or empty preference leaves the list empty, so no ad is shown and no timer is
        // started.
        if (StringUtil.isEmpty(adItems)) return;

        JSONArray jsonArray = (JSONArray) JSONValue.parse(adItems);
        for (Object itemObject : jsonArray) {
            JSONObject jsonObject = (JSONObject) itemObject;
            AdItem adItem = new AdItem(jsonObject);
            // Skip ads for apps that are already installed
            if (StringUtil.isNotEmpty(adItem.androidAppIdentifier)) {
                PackageManager pm = context.getPackageManager();
                boolean isPackageExists;
                try {
                    // getPackageInfo throws when the package is not installed, so reaching the
                    // next line means the app is present.
                    pm.getPackageInfo(adItem.androidAppIdentifier, PackageManager.GET_ACTIVITIES);
                    isPackageExists = true;
                } catch (Exception e) {
                    isPackageExists = false;
                }

                if (isPackageExists) continue;
            }
            adItemList.add(adItem);
        }

        if (adItemList.size() > 0) {
            Random r = new Random(System.currentTimeMillis());
            // The random pick lands one below its target because showNextAdItem adds one. With 3
            // ads, nextInt(3) gives 0 to 2, which becomes -1 to 1 here and 0 to 2 after the
            // increment.
            currentAdItem = r.nextInt(adItemList.size()) - 1;
            currentAdContent = r.nextInt();

            // Without force, the index advances once from the random pick.
            showNextAdItem(context, false);
        }
    }

    public void onActivityResume(AppCompatActivity activity) {
        showNextAdContent(activity);
    }

    public void onActivityPause() {
        if (adController != null && adController.adTimer != null) {
            adController.adTimer.cancel();
            adController.adTimer = null;
        }
    }

    /**
     * With isForce the index restarts at -1 and so lands on the first ad. Without it the index
     * advances one and sticks at the last ad instead of wrapping: with 3 ads, 2 becomes 3 and is
     * clamped back to 2. With an empty list the index ends at -1 and the method returns.
     */
    public void showNextAdItem(final Context context, boolean isForce) {
        if (isForce) {
            currentAdItem = -1;
        }

        currentAdItem++;
        if (currentAdItem >= adItemList.size())
            currentAdItem = adItemList.size() - 1;
        if (currentAdItem < 0) return;

        // Resetting to -1 makes showNextAdContent choose a random starting image or text for the
        // new ad.
        currentAdContent = -1;
        showNextAdContent(context);
    }

    /**
     * Each call shows the current content and schedules the next 15-second task on the shared
     * timer in place of any pending one. onActivityPause cancels all pending tasks.
     */
    public void showNextAdContent(final Context context) {
        if (currentAdItem < 0) return;
        if (currentAdItem >= adItemList.size()) return;

        AdItem adItem = adItemList.get(currentAdItem);
        // An ad's images take precedence over its texts; an ad with neither changes no view but
        // still gets a timer task.
        if (adItem.imageUrls.size() > 0) {
            if (currentAdContent < 0) {
                Random r = new Random(System.currentTimeMillis());
                currentAdContent = r.nextInt(adItem.imageUrls.size()) - 1;
            }
            // Each call moves to the next content; past the end, the index wraps to 0.
            currentAdContent++;
            if (currentAdContent >= adItem.imageUrls.size()) {
                currentAdContent = 0;
            }

            String imageUrl = adItem.imageUrls.get(currentAdContent);

            adController.imageViewAd.loadImage(imageUrl);
            adController.layoutAd.setVisibility(View.VISIBLE);
            adController.imageViewAd.setVisibility(View.VISIBLE);
            adController.textViewAd.setVisibility(View.GONE);

        } else if (adItem.texts.size() > 0) {

            if (currentAdContent < 0) {
                Random r = new Random(System.currentTimeMillis());
                currentAdContent = r.nextInt(adItem.texts.size()) - 1;
            }
            currentAdContent++;
            if (currentAdContent >= adItem.texts.size()) {
                currentAdContent = 0;
            }

            String adText = adItem.texts.get(currentAdContent);
            adController.textViewAd.setText(adText);
            adController.layoutAd.setVisibility(View.VISIBLE);
            adController.textViewAd.setVisibility(View.VISIBLE);
            adController.imageViewAd.setVisibility(View.GONE);
        }

        if (adController.adTimer == null) {
            adController.adTimer = new Timer();
        }
        // A task still pending from an earlier call is replaced, so only one rotation runs.
        if (adController.adTask != null) {
            adController.adTask.cancel();
        }
        adController.adTimer.schedule(adController.adTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's background thread, so the view update is posted
                // to the UI thread, and only when the context is an Activity.
                if (context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNextAdContent(activity);
                        }
                    });
                }

            }

        }, 15000);
    }

    protected class AdController implements View.OnClickListener {
        private ASImageView imageViewAd;
        private TextView textViewAd;

        private View layoutAd;

        private Timer adTimer;
        private TimerTask adTask;

        /**
         * The content view must contain layoutAd, textViewAd and imageViewAd; the whole ad layout
         * is the click target.
         */
        public void initWithContentView(View contentView) {
            layoutAd = contentView.findViewById(R.id.layoutAd);
            textViewAd = contentView.findViewById(R.id.textViewAd);
            imageViewAd = contentView.findViewById(R.id.imageViewAd);


            layoutAd.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == layoutAd) {
                // currentAdItem is valid here because layoutAd is made visible only after an ad
                // has been shown.
                AdItem adItem = adItemList.get(currentAdItem);

                String urlString = null;
                if (StringUtil.isNotEmpty(adItem.androidAppIdentifier)) {
                    PackageManager packageManager = view.getContext().getPackageManager();

                    try {
                        Intent intent = packageManager.getLaunchIntentForPackage(adItem.androidAppIdentifier);
                        if (intent != null) {
                            view.getContext().startActivity(intent);
                            return;
                        }
                    } catch (Exception ex) {
                    }

                    urlString = "market://details?id=" + adItem.androidAppIdentifier;
                } else if (StringUtil.isNotEmpty(adItem.linkUrl)) {
                    urlString = adItem.linkUrl;
                }

                if (StringUtil.isNotEmpty(urlString)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        view.getContext().startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
