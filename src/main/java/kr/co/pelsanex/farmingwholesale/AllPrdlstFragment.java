/*
 * Fetches every product group from the server once, keeps only agricultural items, sorts them and
 * shows them as collapsed groups in an expandable list that carries an ad header. onCreateView
 * builds the list and adds the ad header before attaching a MainActivity.PrdlstSpciesAdapter, and
 * onActivityCreated starts the request. The response callback fills that adapter and sets the
 * inherited dataLoading and dataLoaded flags, which stop repeated or overlapping requests.
 */
package kr.co.pelsanex.farmingwholesale;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.farmingwholesale.dataobject.Prdlst;
import kr.co.pelsanex.utility.HttpPostTask;

import net.velrotor.android.utility.ViewUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AllPrdlstFragment extends AdFragment {
    private ExpandableListView listView;
    private TextView textViewNoData;
    private MainActivity.PrdlstSpciesAdapter adapter;

    /**
     * String resource used as this screen's title.
     */
    public static final int getTitleResId() {
        return R.string.main_all_prdlst;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadAllPrdlst();
    }

    @Nullable
    @SuppressWarnings("All")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_prdlst_spcies, null);
        listView = contentView.findViewById(R.id.listView);

        // The ad header is added before setAdapter, since older Android versions reject
        // addHeaderView once an adapter is set.
        processContentAdView();

        textViewNoData = contentView.findViewById(R.id.textViewNoData);

        listView.setGroupIndicator(null);

        // The adapter outlives the view, so a recreated view reuses the items already loaded and
        // only its view references are updated.
        if (adapter == null) {
            adapter = new MainActivity.PrdlstSpciesAdapter();
        }
        adapter.listView = listView;
        adapter.textViewNoData = textViewNoData;
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(adapter);
        listView.setOnChildClickListener(adapter);

        return contentView;
    }

    private void loadAllPrdlst() {
        // Returns while a request is in flight or after a successful load; a failed or empty
        // result leaves dataLoaded false, so a later call requests again.
        if (dataLoading || dataLoaded) return;

        Map<String, Object> params = new HashMap<>();
        // The is_all flag asks the mclass search endpoint for the complete list rather than a
        // filtered one.
        params.put("is_all", 1);

        dataLoading = true;

        HttpPostTask httpPostTask = new HttpPostTask(getContext());
        httpPostTask.urlString = S.URL_MAFRA_V3_SEARCH_MCLASS;
        httpPostTask.cancelable = false;
        httpPostTask.params = params;

        httpPostTask.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask task, boolean success, JSONObject resultObject) {
                // dataLoading is cleared before the result is checked, so failure paths also allow
                // a retry.
                dataLoading = false;

                if (success) {
                    JSONArray prdlstItemsArray = (JSONArray) resultObject.get("prdlst_items");
                    if (prdlstItemsArray.size() == 0) {
                        SuperActivity.toast(getContext(), getString(R.string.main_prdlst_spcies_not_exists));

                    } else {
                        List<Prdlst> prdlstItems = Prdlst.parseJsonArray(prdlstItemsArray);

                        // Filtering before sorting means only the agricultural items that remain
                        // are sorted by name.
                        Prdlst.filterOnlyAgricultural(prdlstItems);
                        NameObject.sort(prdlstItems, "");

                        adapter.prdlstItems.addAll(prdlstItems);

                        if (adapter.prdlstItems.size() > 0) {
                            adapter.groups.addAll(adapter.prdlstItems);
                        }

                        adapter.notifyDataSetChanged();
                        // Scrolls to the first row after the ad header.
                        listView.setSelectionAfterHeaderView();

                        int idx = 0;
                        // idx follows the group position, so each Prdlst group is collapsed and
                        // every group starts closed.
                        for (Object groupItem : adapter.groups) {
                            if (groupItem instanceof Prdlst)
                                listView.collapseGroup(idx);
                            idx++;
                        }


                        // This checks the list after filtering, so a response whose items are all
                        // non-agricultural also reports that no items exist.
                        if (adapter.groups.size() == 0) {
                            SuperActivity.toast(getContext(), getString(R.string.main_prdlst_spcies_not_exists));
                        } else {
                            ViewUtil.hideKeyboard(getActivity());
                        }

                        dataLoaded = true;
                    }
                } else {
                    SuperActivity.toastErrorMessage(getContext(), resultObject);
                }
            }
        };
        httpPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public ListView getListViewForAd() {
        return listView;
    }
}
