// Stand-in for the Cauly SDK (not served by any registry): the banner settings built by
// CaulyAdInfoBuilder, kept as plain values.
package com.fsn.cauly;

public class CaulyAdInfo {
    private final String appCode;
    private final String effect;
    private final String bannerHeight;
    private final boolean defaultBannerAdEnabled;

    CaulyAdInfo(String appCode, String effect, String bannerHeight, boolean defaultBannerAdEnabled) {
        this.appCode = appCode;
        this.effect = effect;
        this.bannerHeight = bannerHeight;
        this.defaultBannerAdEnabled = defaultBannerAdEnabled;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getEffect() {
        return effect;
    }

    public String getBannerHeight() {
        return bannerHeight;
    }

    public boolean isDefaultBannerAdEnabled() {
        return defaultBannerAdEnabled;
    }
}
