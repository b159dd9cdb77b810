// Stand-in for the Kakao AdFit SDK (not served by any registry): the callbacks a BannerAdView
// reports its load results and clicks to.
package com.kakao.adfit.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
