/*
 * Shows average per-kg prices for the selected species across markets on a chosen date, with each
 * market's change from the day before. loadData posts the species code and date and fills items
 * from the response, then loadPrevDayData posts the same date with the markets it found and fills
 * prevDayList. Only that second step sets dataLoaded, and the adapter shows no rows until it is
 * set. The shared dataLoading flag lets one request run at a time, and each response checks the
 * picker's date again so that a date changed mid-request starts a fresh load. Both lists are
 * emptied together through the adapter's clear.
 */
package kr.co.pelsanex.farmingwholesale.pricefragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.pelsanex.farmingwholesale.PriceInfoActivity;
import kr.co.pelsanex.farmingwholesale.R;
import kr.co.pelsanex.farmingwholesale.S;
import kr.co.pelsanex.farmingwholesale.SuperActivity;
import kr.co.pelsanex.farmingwholesale.dataobject.AveragePrice;
import kr.co.pelsanex.utility.HttpPostTask;

import net.velrotor.android.view.DatePickerButton;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MarketAveragePriceFragment extends SuperPriceFragment {
    /**
     * Selected date in seconds since the epoch, starting at now; it outlives the view, so a
     * re-created view can put the picker back on the same day.
     */
    private long selectedTimestamp = System.currentTimeMillis() / 1000L;

    private DatePickerButton datePickerButton;

    private ListView listView;

    private MarketAveragePriceAdapter adapter;

    private TextView noDataTextView;

    /**
     * Previous-day prices, matched to items by marketcode in getChangedInfo; the adapter's clear
     * empties this list together with items.
     */
    private final List<AveragePrice> prevDayList = new ArrayList<>();

    /** 현재 데이터 리스트 */
    public final List<AveragePrice> items = new ArrayList<AveragePrice>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inherited initialized flag limits the automatic load to the first time the activity
        // is created, so a re-created view does not fetch again.
        if(initialized == false) {
            loadData();
            initialized = true;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_market_average_price, null);

        datePickerButton = v.findViewById(R.id.datePickerButton);

        listView = v.findViewById(R.id.listView);

        processContentAdView();

        noDataTextView = v.findViewById(R.id.noDataTextView);

        // The picker starts at selectedTimestamp, so a re-created view keeps the day chosen
        // earlier.
        datePickerButton.setTimestamp(selectedTimestamp);
        datePickerButton.listener = datePickerButtonListener;

        // The adapter is built over items, so rows change by adding to items and then notifying
        // the adapter.
        adapter = new MarketAveragePriceAdapter();
        listView.setAdapter(adapter);

        return v;
    }

    /**
     * Starts the two-step load for the current species and picker date. It empties both lists
     * first, so old rows disappear even when the method then returns early for a missing species
     * or a request that is still running.
     */
    public void loadData() {
        // Returns before touching any view when no context is available, either from the fragment
        // or from one given through setContext.
        if(getContext() == null) {
            return;
        }

        // Cleared so that getCount reports zero until the previous-day step has finished.
        dataLoaded = false;
        if(adapter != null) {
            adapter.clear();
        }

        if(spcies == null) {
            return;
        }

        // A call made while a request is in flight clears the list but sends nothing; that
        // request's response sees the new date and loads it instead.
        if(dataLoading) {
            return;
        }

        dataLoading = true;

        // The date is sent as an eight-digit yyyyMMdd string; the formatter is kept so the
        // response can format the picker's date again and compare the two.
        final SimpleDateFormat bidDateFormat = new SimpleDateFormat("yyyyMMdd", S.LOCALE);
        final String biddate = bidDateFormat.format(datePickerButton.getSelectedDate().getTime());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("scode", spcies.getCode());
        params.put("biddate", biddate);

        HttpPostTask httpPostTask = new HttpPostTask(getActivity());
        httpPostTask.urlString = S.URL_MAFRA_V3_DAILY_AVERAGE_PRICE;
        httpPostTask.params = params;
        httpPostTask.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask httpPostTask, boolean isSuccess, JSONObject jsonResponse) {
                // Cleared first so that neither the reload below nor the previous-day step is
                // blocked by the guard.
                dataLoading = false;
                if (!biddate.equals(bidDateFormat.format(datePickerButton.getSelectedDate().getTime()))) {
                    loadData();
                    return;
                }

                if (isSuccess) {
                    // Each element of daily_average_price_items becomes one AveragePrice.
                    JSONArray dailyAveragePriceItems = (JSONArray) jsonResponse.get("daily_average_price_items");

                    Iterator<JSONObject> iterator = dailyAveragePriceItems.iterator();
                    List<AveragePrice> averagePrices = new ArrayList<AveragePrice>();

                    while (iterator.hasNext()) {
                        averagePrices.add(new AveragePrice(iterator.next()));
                    }

                    items.addAll(averagePrices);

                    // Sorted by AveragePrice's own natural ordering.
                    Collections.sort(items);

                    if (items.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        noDataTextView.setVisibility(View.GONE);

                        // The previous-day request takes its market codes from items, so it must
                        // run after addAll.
                        loadPrevDayData();
                    } else {
                        // With no rows, dataLoaded stays false and no previous-day request is
                        // made; the toast is shown only when the host is a PriceInfoActivity.
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity instanceof PriceInfoActivity) {
                            PriceInfoActivity priceInfoActivity = (PriceInfoActivity) fragmentActivity;

                            priceInfoActivity.toastFromFragment(MarketAveragePriceFragment.this, getString(R.string.main_auc_not_exists_for_date));
                        }

                        listView.setVisibility(View.GONE);
                        noDataTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    SuperActivity.toastErrorMessage(getActivity(), jsonResponse);
                }
            }
        };
        httpPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second step, called from loadData's success path. It posts the same species and the selected
     * date, not the day before, to a separate URL, along with the markets present in items.
     */
    private void loadPrevDayData() {
        if (spcies == null) {
            return;
        }

        // If another request holds the flag, this step is skipped, and the rows stay hidden
        // because dataLoaded is never set.
        if(dataLoading) {
            return;
        }

        dataLoading = true;

        final SimpleDateFormat bidDateFormat = new SimpleDateFormat("yyyyMMdd", S.LOCALE);
        final String biddate = bidDateFormat.format(datePickerButton.getSelectedDate().getTime());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("scode", spcies.getCode());
        params.put("biddate", biddate);
        // Comma-joined distinct market codes taken from items, for example "0,110".
        params.put("marketcodes", getMarketCodesString());

        HttpPostTask httpPostTask = new HttpPostTask(getActivity());
        httpPostTask.urlString = S.URL_MAFRA_V3_DAILY_AVERAGE_PRICE_PREVDAY;
        httpPostTask.params = params;
        httpPostTask.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask httpPostTask, boolean isSuccess, JSONObject jsonResponse) {
                dataLoading = false;
                // If the date changed in the meantime, loading restarts from loadData, which also
                // clears whatever was loaded for the old date.
                if (!biddate.equals(bidDateFormat.format(datePickerButton.getSelectedDate().getTime()))) {
                    loadData();
                    return;
                }

                if (isSuccess) {
                    JSONArray dailyAveragePriceItems = (JSONArray) jsonResponse.get("daily_average_price_items");

                    Iterator<JSONObject> iterator = dailyAveragePriceItems.iterator();
                    List<AveragePrice> averagePrices = new ArrayList<AveragePrice>();

                    while (iterator.hasNext()) {
                        averagePrices.add(new AveragePrice(iterator.next()));
                    }

                    prevDayList.addAll(averagePrices);
                    // Redraws the rows and marks the load as done; getCount returns real counts
                    // only once dataLoaded is true.
                    adapter.notifyDataSetChanged();

                    dataLoaded = true;
                } else {
                    SuperActivity.toastErrorMessage(getActivity(), jsonResponse);
                }
            }
        };

        httpPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picker callbacks: a newly chosen date is stored in seconds and its data is loaded.
     */
    DatePickerButton.DatePickerButtonListener datePickerButtonListener = new DatePickerButton.DatePickerButtonListener() {
        @Override
        public void onDateSet(DatePickerButton datePickerButton) {
            // A reset comes here first with no date; onDateReset then sets today, which loads.
            if (datePickerButton.getSelectedDate() == null) return;
            selectedTimestamp = datePickerButton.getSelectedTimestamp();
            loadData();
        }

        @Override
        public void onDateReset(DatePickerButton datePickerButton) {
            datePickerButton.setTimestamp(System.currentTimeMillis() / 1000L);
        }
    };

    /**
     * Codes are gathered in a HashSet, so duplicates collapse and the order is not fixed: codes
     * 110, 0, 110 give "110,0" or "0,110".
     */
    private String getMarketCodesString() {
        Set<String> marketCodes = new HashSet<String>();

        for(AveragePrice averagePrice : items) {
            marketCodes.add(Integer.toString(averagePrice.marketcode));
        }

        return StringUtil.join(marketCodes, ",");
    }

    @Override
    public ListView getListViewForAd() {
        return listView;
    }

    /**
     * Array adapter over items whose rows show the market, price, change and traded amount; its
     * clear also empties prevDayList, so the two lists are always emptied together.
     */
    private class MarketAveragePriceAdapter extends ArrayAdapter<AveragePrice> {
        public MarketAveragePriceAdapter() {
            super(getActivity(), 0, items);
        }

        @Override
        public void clear() {
            super.clear();
            prevDayList.clear();
        }

        @Override
        public int getCount() {
            // Reports no rows until both steps have finished; on every call it also sets the
            // visibility of the list and of the empty-text view to match the count.
            if(dataLoaded == false) {
                return 0;
            }

            int count = super.getCount();

            listView.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
            noDataTextView.setVisibility((count > 0) ? View.GONE : View.VISIBLE);

            return count;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates view_average_price only when no recycled row is passed in; every field is
            // set on each call, so a recycled row shows no stale values.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_average_price, null);
            }

            TextView mrktTextView = convertView.findViewById(R.id.textViewMrkt);
            TextView avrgTextView = convertView.findViewById(R.id.textViewAvrg);
            TextView changedPriceTextView = convertView.findViewById(R.id.textViewChangedPrice);
            TextView changedRateTextView = convertView.findViewById(R.id.textViewChangedRate);
            TextView amountTextView = convertView.findViewById(R.id.textViewAmountOfAction);

            AveragePrice averagePrice = getItem(position);

            double[] changedInfo = getChangedInfo(averagePrice);

            mrktTextView.setText(averagePrice.marketname);
            // Market code 0 is the all-markets row, which shows a fixed label instead of its name.
            if(averagePrice.marketcode == 0) {
                mrktTextView.setText(R.string.average_price_of_all);
            }

            avrgTextView.setText(StringUtil.formatDouble(averagePrice.effectiveAverageKgPrice, 0, true));
            changedPriceTextView.setText(StringUtil.formatDouble(changedInfo[0], 0, true));
            changedRateTextView.setText(StringUtil.formatDouble(changedInfo[1], 1, true) + "%");
            // totalKg is divided by 1000 and shown with one decimal, so 12345 kg shows as about
            // 12.3.
            amountTextView.setText(StringUtil.formatDouble(averagePrice.totalKg / 1000.0, 1, true));

            // Zero or a rise uses the negative colour resource and a fall uses the positive one; a
            // market with no previous-day match counts as zero.
            if(changedInfo[0] >= 0) {
                changedPriceTextView.setTextColor(getResources().getColor(R.color.negative));
                changedRateTextView.setTextColor(getResources().getColor(R.color.negative));
            } else {
                changedPriceTextView.setTextColor(getResources().getColor(R.color.positive));
                changedRateTextView.setTextColor(getResources().getColor(R.color.positive));
            }

            return convertView;
        }

        /**
         * Returns {change, percent} against the first prevDayList entry with the same marketcode:
         * 1200 against 1000 gives {200, 20.0}, and no match gives {0, 0}.
         */
        private double[] getChangedInfo(AveragePrice averagePrice) {

            int marketcode = averagePrice.marketcode;

            for (AveragePrice prevDayPrice : prevDayList) {
                if (prevDayPrice.marketcode == marketcode) {
                    return new double[] {averagePrice.effectiveAverageKgPrice - prevDayPrice.effectiveAverageKgPrice,
                            averagePrice.effectiveAverageKgPrice / prevDayPrice.effectiveAverageKgPrice * 100.0 - 100.0};
                }
            }

            return new double[] {0.0, 0.0};
        }
    }

    /**
     * Static title string resource for this screen.
     */
    public static final int getTitleResId() {
        return R.string.average_price_by_market;
    }
}
