/*
 * Logs one analytics select-content event per fragment instance, using the runtime class's simple
 * name as the item id, on the first resume that has an activity. The view and the two load-state
 * flags are left for subclasses.
 */
package kr.co.pelsanex.farmingwholesale;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class SuperFragment extends Fragment {
	protected View view;
	protected boolean dataLoaded;
	protected boolean dataLoading;
    /**
     * Set only after the event is logged, so a resume without an attached activity tries again on
     * the next resume.
     */
    private boolean eventTracked = false;

	private FirebaseAnalytics firebaseAnalytics;

	@Override
	public void onResume() {
		super.onResume();
		if (!eventTracked) {
			if (firebaseAnalytics == null && getActivity() != null) {
				firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			}
			if (firebaseAnalytics != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getClass().getSimpleName());
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, null);
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fragment");
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                eventTracked = true;
            }
		}
	}
}
