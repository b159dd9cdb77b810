// Stand-in for the Cauly SDK (not served by any registry): a fluent builder that collects the
// app code and banner options into a CaulyAdInfo.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
    private final String appCode;
    private String effect;
    private String bannerHeight;
    private boolean defaultBannerAdEnabled;

    public CaulyAdInfoBuilder(String appCode) {
        this.appCode = appCode;
    }

    public CaulyAdInfoBuilder effect(String effect) {
        this.effect = effect;
        return this;
    }

    public CaulyAdInfoBuilder bannerHeight(String bannerHeight) {
        this.bannerHeight = bannerHeight;
        return this;
    }

    public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable) {
        this.defaultBannerAdEnabled = enable;
        return this;
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo(appCode, effect, bannerHeight, defaultBannerAdEnabled);
    }
}
