/*
 * Places the shared ad view as a non-selectable header on a subclass's ListView and hands it to an
 * AdUtility that rotates the "content_ad_items" ads inside it.
 */
package kr.co.pelsanex.farmingwholesale;

import android.view.View;
import android.widget.ListView;

public abstract class AdFragment extends SuperFragment {
    protected View adView;

    public AdFragment() {
        super();
    }

    /**
     * The inflated ad view is cached in adView, but a new AdUtility is made and a header is added
     * on each call.
     */
    public void processContentAdView() {
        if (adView == null) {
            adView = getActivity().getLayoutInflater().inflate(R.layout.view_ad, null);
        }

        ListView listView = getListViewForAd();
        if (adView != null && listView != null) {
            listView.addHeaderView(adView, null, false);

            AdUtility adUtility = new AdUtility("content_ad_items");
            adUtility.processAd(getActivity(), adView);
        }
    }


    public abstract ListView getListViewForAd();
}
