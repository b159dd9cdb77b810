// Stand-in for the Cauly SDK (not served by any registry): the callbacks a CaulyAdView reports
// its load results and landing-screen events to.
package com.fsn.cauly;

public interface CaulyAdViewListener {
    void onReceiveAd(CaulyAdView view, boolean isChargable);

    void onFailedToReceiveAd(CaulyAdView view, int errorCode, String errorMsg);

    void onShowLandingScreen(CaulyAdView adView);

    void onCloseLandingScreen(CaulyAdView adView);
}
