/*
 * Shows a ranked list of species fetched from the server. onCreateView binds the list, its
 * empty-state text and a numbered adapter, and onActivityCreated, which runs after it, starts the
 * POST request whose response fills that adapter. The dataLoading and dataLoaded flags block a
 * second request while one is running or after a successful load. An empty result or a failure
 * leaves dataLoaded false, so a later onActivityCreated retries.
 */
package kr.co.pelsanex.farmingwholesale;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.utility.HttpPostTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TopHitSpciesFragment extends AdFragment {
    private ListView listView;
    private MainActivity.SpciesAdapter adapter;
    private TextView textViewNoData;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadTopHitSpcies();
    }

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_spcies, null);
        listView = view.findViewById(R.id.listView);
        processContentAdView();

        textViewNoData = view.findViewById(R.id.textViewNoData);

        // The adapter outlives the view, so loaded rows survive a view rebuild; only the new
        // ListView and empty-text view are rebound each time.
        if (adapter == null) {
            adapter = new MainActivity.SpciesAdapter(getContext());
        }
        adapter.showIndex = true;
        adapter.listView = listView;
        adapter.textViewNoData = textViewNoData;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        return view;
	}

    private void loadTopHitSpcies() {
        if (!dataLoading && !dataLoaded) {
            dataLoading = true;
            HttpPostTask task = new HttpPostTask(getContext());
            task.urlString = S.URL_MAFRA_V3_TOP_HIT_SCLASS;
            task.cancelable = false;
            task.onResponseListener = new HttpPostTask.OnResponseListener() {
                @Override
                public void onResponse(HttpPostTask task, boolean success, JSONObject response) {
                    // Cleared before the context check so that a response arriving after detach
                    // still allows a later retry.
                    dataLoading = false;
                    // The fragment is detached, so there is nothing to show the result in.
                    if (getContext() == null) return;
                    if (success) {
                        JSONArray spciesItems = (JSONArray) response.get("spcies_items");

                        // With no items, dataLoaded stays false and the request is sent again next
                        // time.
                        if (spciesItems.size() == 0) {
                            SuperActivity.toast(getContext(), getString(R.string.main_prdlst_spcies_not_exists));
                        } else {
                            List<Spcies> spciesList = Spcies.parseJsonArray(spciesItems);
                            // Clear, then addAll, replaces the rows instead of appending a second
                            // copy.
                            adapter.clear();
                            adapter.addAll(spciesList);
                            dataLoaded = true;
                        }
                    } else {
                        SuperActivity.toastErrorMessage(getContext(), response);
                    }
                }
            };
            // The thread-pool executor keeps this request from waiting behind other AsyncTasks on
            // the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public ListView getListViewForAd() {
        return listView;
    }

    /**
     * Static so that callers can get the tab title without creating the fragment.
     */
    public static final @StringRes int getTitleResId() {
        return R.string.main_top_spcies;
    }
}
