/*
 * Shows a banner ad in the activity's adLayout by walking through ad networks in an order read
 * from shared preferences, one letter per network: "c" builds or reloads a Cauly banner and "a"
 * builds or reloads an AdFit banner. A subclass calls loadNextAd to start, and each network's
 * failure callback calls loadNextAd again, so control moves to the next letter and wraps around.
 * The lifecycle overrides pause, resume and destroy whichever banner views exist, and subclasses
 * supply the AdFit unit id.
 */
package kr.co.pelsanex.farmingwholesale;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

public abstract class AdActivity extends SuperActivity {
    private LinearLayout adLayout;
    private CaulyAdView caulyAdView;
    private BannerAdView adfitAdView;
    private int mAdfitMarginTop;
    private String mAdPriority;

    /**
     * Position in mAdPriority of the network tried last; it starts at -1 so the first loadNextAd
     * call lands on index 0.
     */
    private int currentAdIndex = -1;

    @Override
    protected void onPause() {
        super.onPause();
        if (adfitAdView != null) {
            adfitAdView.pause();
        }
    }

    /**
     * AdFit is resumed only while visible, because a failed AdFit load hides the view and removes
     * it from the layout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adfitAdView != null) {
            if (adfitAdView.getVisibility() == View.VISIBLE) {
                adfitAdView.resume();
            }
        }
    }

    /**
     * Both views are nulled after destroy so the AdFit listener's null checks skip a view that has
     * already been released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adfitAdView != null) {
            adfitAdView.destroy();
            adfitAdView = null;
        }
        if (caulyAdView != null) {
            caulyAdView.destroy();
            caulyAdView = null;
        }
    }

    /**
     * Tries the next network letter each time it is called. With the default "acg", calls go to
     * index 0 ("a"), then 1 ("c"), then 2 ("g"), and a fourth call wraps back to 0; "g" matches no
     * case, so that call loads nothing and no callback continues the chain.
     */
    protected void loadNextAd() {
        if (adLayout == null)
            adLayout = findViewById(R.id.adLayout);
        SharedPreferences shared = getSharedPreferences("farming_wholesale", MODE_PRIVATE);
        // The priority string is read once and cached, so a later change to the preference does
        // not affect this activity.
        if (mAdPriority == null)
            mAdPriority = shared.getString("adPriority", "acg");
        mAdfitMarginTop = shared.getInt("adfitMarginTop", 30);

        adLayout.setPadding(0, 0, 0, 0);

        currentAdIndex++;
        if (currentAdIndex >= mAdPriority.length())
            currentAdIndex = 0;
        // The one-character substring is the switch key; letters other than "c" and "a" fall
        // through with no ad requested.
        switch (mAdPriority.substring(currentAdIndex, currentAdIndex + 1)) {
            case "c":
                // The Cauly view is built and added to the layout only once; on later turns the
                // existing view is resumed, reloaded and shown again.
                if (caulyAdView == null) {
                    CaulyAdInfo adInfo = new CaulyAdInfoBuilder(getString(R.string.cauly_ad_unit_id_main)).effect("None")
                            .bannerHeight("Fixed").enableDefaultBannerAd(false).build();
                    caulyAdView = new CaulyAdView(mActivity);
                    caulyAdView.setAdInfo(adInfo);
                    caulyAdView.setAdViewListener(new CaulyAdViewListener() {
                        @Override
                        public void onReceiveAd(CaulyAdView view, boolean isChargable) {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailedToReceiveAd(CaulyAdView view, int errorCode, String errorMsg) {
                            // On failure the view is hidden and paused before the chain moves on,
                            // so a network that failed does not keep refreshing behind the next
                            // one.
                            view.setVisibility(View.GONE);
                            view.pause();
                            loadNextAd();
                        }

                        @Override
                        public void onShowLandingScreen(CaulyAdView adView) {

                        }

                        @Override
                        public void onCloseLandingScreen(CaulyAdView cauly) {
                        }
                    });
                    adLayout.addView(caulyAdView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    caulyAdView.resume();
                    caulyAdView.reload();
                    caulyAdView.setVisibility(View.VISIBLE);
                }

                break;
            case "a":

                // The AdFit view and its listener are created once and reused, but the view may be
                // detached again by onAdFailed.
                if (adfitAdView == null) {
                    adfitAdView = new BannerAdView(this);
                    adfitAdView.setVisibility(View.VISIBLE);
                    adfitAdView.setClientId(getAdfitAdUnitId());

                    adfitAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (adfitAdView != null)
                                adfitAdView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailed(int i) {
                            // A failed AdFit view is taken out of adLayout, which is why the
                            // parent check below re-adds it on its next turn.
                            if (adfitAdView != null) {
                                adfitAdView.setVisibility(View.GONE);
                                adLayout.removeView(adfitAdView);
                            }
                            loadNextAd();
                        }

                        @Override
                        public void onAdClicked() {

                        }
                    });
                }

                // A view can have only one parent, so it is added again only after the failure
                // path has removed it.
                if (adfitAdView.getParent() == null) {
                    adLayout.addView(adfitAdView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                adfitAdView.loadAd();

                break;
        }
    }

    private void removeAdView(View adView) {
    }

    /**
     * Supplies the AdFit client id for this screen's banner.
     */
    protected abstract String getAdfitAdUnitId();
}
