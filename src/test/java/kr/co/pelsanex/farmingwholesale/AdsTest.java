/*
 * Tests the app's ad paths under Robolectric against the API server that AppTest starts. It covers
 * the banner rotating through networks in the order stored under "adPriority", and an image house
 * ad fetched into the cache that opens its link. It also covers an ASImageView reused for a newer
 * URL while an older load is pending, and a text house ad that picks a random first item, rotates
 * its texts and opens a store page. Settings go through the preferences file named S.TAG, and
 * posted work runs only when the tests idle the main looper.
 */
package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsn.cauly.CaulyAdView;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import net.velrotor.android.ASImageView;
import net.velrotor.android.CacheManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AdsTest extends AppTest {
    /**
     * This is the preferences file the activity reads its ad settings from.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
    }

    /**
     * Posted callbacks run only when the main looper is idled, so each step that expects a view
     * change calls this first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached fragment of the given type; get() throws if there is none,
     * failing the test.
     */
    private static <T extends AdFragment> T fragment(MainActivity activity, Class<T> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .map(type::cast).findFirst().get();
    }

    @Test
    public void bannerRotatesByStoredPriorityAndStopsAtUnknownLetter() {
        // Each letter is one turn of the rotation. The events below match "c" to Cauly and "a" to
        // AdFit, and "g" adds nothing.
        prefs().edit().putString("adPriority", "cag").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        LinearLayout adLayout = controller.get().findViewById(R.id.adLayout);
        List<String> events = new ArrayList<>();
        // Children added during create are recorded by hand, since the listener set next sees only
        // later changes.
        for (int i = 0; i < adLayout.getChildCount(); i++) events.add("+" + adLayout.getChildAt(i).getClass().getSimpleName());
        adLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { events.add("+" + child.getClass().getSimpleName()); }
            public void onChildViewRemoved(View parent, View child) { events.add("-" + child.getClass().getSimpleName()); }
        });
        controller.start().resume().visible();
        idle();
        // Cauly fails and hands over to AdFit, which fails and leaves; "g" then shows nothing.
        assertEquals(List.of("+CaulyAdView", "+BannerAdView", "-BannerAdView"), events);
        // The failed Cauly view stays as the only child, hidden and paused, so the next turn
        // reuses it instead of adding another.
        CaulyAdView cauly = (CaulyAdView) adLayout.getChildAt(0);
        assertEquals(1, adLayout.getChildCount());
        assertEquals(View.GONE, cauly.getVisibility());
        assertTrue(cauly.isPaused());

        // The next turn wraps to "c": the same Cauly view reloads, then AdFit is added back.
        controller.get().loadNextAd();
        idle();
        // Two more events and still one child: AdFit was added and removed again while Cauly
        // reused its view.
        assertEquals(List.of("+CaulyAdView", "+BannerAdView", "-BannerAdView", "+BannerAdView", "-BannerAdView"), events);
        assertEquals(1, adLayout.getChildCount());
        assertEquals(View.GONE, cauly.getVisibility());
    }

    @Test
    public void imageHouseAdFromVersionsLoadsThroughTheCacheAndOpensItsLink() {
        // Empties the in-memory image map, so the ad image must be fetched and leaves a file in
        // the cache directory.
        ASImageView.imageCacheMap.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first activity's update check stores the server's ad items; this key shows that the
        // check finished.
        waitUntil(() -> prefs().contains("last_check_update_time"));
        // The image ad alone, so that it is the one that starts.
        JSONArray adItems = (JSONArray) JSONValue.parse(prefs().getString("content_ad_items", null));
        // adItems.get(0) prints as JSON, so a one-element array is rebuilt around it by hand.
        prefs().edit().putString("content_ad_items", "[" + adItems.get(0) + "]").apply();

        // A second activity reads the trimmed list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // Tab 2 holds TopHitSpciesFragment, whose list carries the ad as its single header.
        tabLayout.getTabAt(2).select();
        idle();
        TopHitSpciesFragment topHits = fragment(activity, TopHitSpciesFragment.class);
        assertEquals(1, topHits.getListViewForAd().getHeaderViewsCount());
        View layoutAd = topHits.adView.findViewById(R.id.layoutAd);
        ASImageView imageView = topHits.adView.findViewById(R.id.imageViewAd);
        // The cache file is named by CacheManager's identifier for the ad URL. The wait below
        // needs both the file written and the drawable set.
        File cacheFile = new File(activity.getCacheDir(), CacheManager.getCacheIdentifier(serverUrl() + "/ad.png"));
        waitUntil(() -> cacheFile.length() > 0 && imageView.getDrawable() != null);
        assertEquals(View.VISIBLE, layoutAd.getVisibility());
        assertEquals(View.GONE, topHits.adView.findViewById(R.id.textViewAd).getVisibility());

        // Clicking the ad area starts ACTION_VIEW for the item's link, read back from the shadow's
        // queue of started activities.
        layoutAd.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/ad/image", intent.getDataString());
    }

    @Test
    public void aReusedImageViewKeepsTheImageOfItsNewestUrl() throws Exception {
        // The handler holds every response until this latch opens, so the first load is still
        // pending when the second URL is set.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 7 by 7 PNG, so its width tells the old image apart from the ad image.
            ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "png", png);
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            // The first image is still loading when the view is given the ad's image.
            ASImageView imageView = new ASImageView(RuntimeEnvironment.getApplication());
            imageView.loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/old.png");
            imageView.loadImage(serverUrl() + "/ad.png");
            waitUntil(() -> imageView.getDrawable() != null);
            release.countDown();
            // Waits until the shared AsyncTask pool has no running task, so the released old load
            // has ended before the looper is idled.
            waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            idle();
            // A width of 7 here would mean the older, slower load replaced the newer image.
            assertEquals(320, imageView.getDrawable().getIntrinsicWidth());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Maps a shown text back to its app: "A" or "B" give the second item, "C" or "D" the third,
     * and anything else stands for itself.
     */
    private static String appOf(CharSequence adText) {
        return "AB".contains(adText) ? "com.example.other" : "CD".contains(adText) ? "com.example.third" : adText.toString();
    }

    @Test
    public void textHouseAdStartsFromARandomItemRotatesItsTextsAndOpensTheAppsStorePage() throws Exception {
        // The ad for an installed app (this one) is skipped.
        prefs().edit().putLong("last_check_update_time", System.currentTimeMillis()).putInt("last_check_version_code", 1)
                .putString("content_ad_items", "[{\"android_app_identifier\":\"" + RuntimeEnvironment.getApplication().getPackageName()
                        + "\",\"texts\":[\"X\"]},{\"android_app_identifier\":\"com.example.other\",\"texts\":[\"A\",\"B\"]},"
                        + "{\"android_app_identifier\":\"com.example.third\",\"texts\":[\"C\",\"D\"]}]")
                .apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View adView = fragment(activity, RecentSpciesFragment.class).adView;
        TextView textView = adView.findViewById(R.id.textViewAd);
        // A text ad shows the text view and hides the image view.
        assertEquals(View.VISIBLE, textView.getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.imageViewAd).getVisibility());

        // Each start picks its first item at random, seeded by the clock: over starts made some
        // seconds apart both items lead.
        Set<String> firstItems = new HashSet<>();
        // Up to 150 tries 100 ms apart, about 15 seconds at most, stopping once both apps have
        // led.
        for (int i = 0; i < 150 && firstItems.size() < 2; i++) {
            AdUtility start = new AdUtility("content_ad_items");
            start.processAd(activity, adView);
            // Each start is paused before the next one uses the same view.
            start.onActivityPause();
            firstItems.add(appOf(textView.getText()));
            Thread.sleep(100);
        }
        assertEquals(Set.of("com.example.other", "com.example.third"), firstItems);

        adView.findViewById(R.id.layoutAd).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // The store page opened is that of the item shown at the click.
        assertEquals("market://details?id=" + appOf(textView.getText()), intent.getDataString());

        AdUtility adUtility = new AdUtility("content_ad_items");
        adUtility.processAd(activity, adView);
        String shown = textView.getText().toString();
        // With two texts per item, one turn changes the text and a second turn brings it back.
        adUtility.showNextAdContent(activity);
        assertNotEquals(shown, textView.getText().toString());
        adUtility.showNextAdContent(activity);
        assertEquals(shown, textView.getText().toString());
        adUtility.onActivityPause();
    }
}
