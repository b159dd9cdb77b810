/*
 * Lists recently viewed species, reloaded from WholesaleManager on every resume so that entries
 * saved by PriceInfoActivity appear when the user returns. The adapter survives view recreation
 * and is rebound to each new list and empty-state text. The last attached instance is published in
 * the static field instance.
 */
package kr.co.pelsanex.farmingwholesale;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;

public class RecentSpciesFragment extends AdFragment {
	private ListView listView;
	private TextView textViewNoData;
	private MainActivity.SpciesAdapter adapter;

	public static RecentSpciesFragment instance;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_spcies, null);
		listView = view.findViewById(R.id.listView);
		processContentAdView();

		textViewNoData = view.findViewById(R.id.textViewNoData);
		textViewNoData.setText(R.string.main_recent_spcies_not_exists);

		// Reusing the adapter keeps its items when the view is rebuilt; the new views are handed
		// to it below.
		if (adapter == null) {
			adapter = new MainActivity.SpciesAdapter(getContext());
		}
		adapter.listView = listView;
		adapter.textViewNoData = textViewNoData;
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		instance = this;
	}

	@Override
	public ListView getListViewForAd() {
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();

		loadRecentSpcies();
	}

	private void loadRecentSpcies() {
		List<Spcies> items = WholesaleManager.loadRecentSpcies(getContext());

		// An empty result leaves both the adapter's current items and dataLoaded untouched.
		if (items.size() > 0) {
			adapter.clear();
			adapter.addAll(items);

			dataLoaded = true;
		}
	}

	public static final int getTitleResId() {
		return R.string.main_recent_spcies;
	}
}
