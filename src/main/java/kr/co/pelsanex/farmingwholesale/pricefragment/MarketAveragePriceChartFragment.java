/*
 * Draws a line chart of daily average kilogram prices for up to three checked markets of the
 * fragment's spcies, over a day, week or month range chosen with radio buttons. On first creation
 * it restores the saved range, fetches the market list, puts in a synthetic all-markets entry with
 * code 0, builds the checkable adapter from the saved or default selection, and then requests
 * prices. Changing the range or the checked markets saves the choice to the farming_wholesale
 * preferences and requests prices again. Prices come back grouped by market code and sorted, and
 * are plotted with x as a day offset from today. The shared dataLoading flag drops any request
 * made while another is still running.
 */
package kr.co.pelsanex.farmingwholesale.pricefragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kr.co.pelsanex.SuperAdapter;
import kr.co.pelsanex.farmingwholesale.R;
import kr.co.pelsanex.farmingwholesale.S;
import kr.co.pelsanex.farmingwholesale.SuperActivity;
import kr.co.pelsanex.farmingwholesale.dataobject.AveragePrice;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Market;
import kr.co.pelsanex.utility.HttpPostTask;

import net.velrotor.java.StringUtil;
import net.velrotor.java.ValueUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MarketAveragePriceChartFragment extends SuperPriceFragment {
    /**
     * These values are saved under avg_price_chart_selected_range_option, so changing them would
     * misread choices already stored on the device.
     */
    private static final int RANGE_OPTION_DAILY = 1;
    private static final int RANGE_OPTION_WEEKLY = 2;
    private static final int RANGE_OPTION_MONTHLY = 3;

    /**
     * Filled once by loadMarketData and handed to the adapter; createMarketListAdapter sorts it in
     * place.
     */
    private final List<Market> marketList = new ArrayList<Market>();

    private ListView listViewMarket;
    private RadioGroup radioGroupRangeOption;
    private LineChart chart;

    private MarketListAdapter marketListAdapter;
    private int selectedRangeOption = RANGE_OPTION_DAILY;

    @Override
    public ListView getListViewForAd() {
        return this.listViewMarket;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialized is inherited and outlives the view. The first pass loads everything; later
        // passes only rebind the new views to the kept adapter.
        if (initialized == false) {
            // Read before checkRangeOption, which checks the matching button. On this first pass
            // the listener's loadPriceData returns at once because the adapter does not exist yet.
            this.selectedRangeOption = this.getContext().getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).getInt("avg_price_chart_selected_range_option", RANGE_OPTION_DAILY);
            this.checkRangeOption();
            this.loadMarketData();

            initialized = true;
        } else {
            // The view is new, so its list gets the kept adapter back.
            this.listViewMarket.setAdapter(this.marketListAdapter);
            this.listViewMarket.setOnItemClickListener(this.marketListAdapter);
            // Checking the button again fires the listener, which reloads prices into the new
            // chart.
            this.checkRangeOption();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_average_price_chart, null);
        this.radioGroupRangeOption = view.findViewById(R.id.radioGroupRangeOption);
        this.listViewMarket = view.findViewById(R.id.listViewMarket);

        this.processContentAdView();

        this.chart = view.findViewById(R.id.chart);
        // Set here so that the checks made later in onActivityCreated go through the listener.
        this.radioGroupRangeOption.setOnCheckedChangeListener(radioGroupRangeOptionCheckedChangeListener);
        return view;
    }

    public final static int getTitleResId() {
        return R.string.average_price_chart;
    }

    /**
     * Checkable market list capped at MAXIMUM_CHECKED_ITEM_COUNT. Every check change saves the
     * checked codes and reloads the chart.
     */
    private class MarketListAdapter extends SuperAdapter<Market> {
        public static final int MAXIMUM_CHECKED_ITEM_COUNT = 3;

        public MarketListAdapter(Context context, List<Market> objects) {
            super(context, objects);
            // Inherited limit; a check beyond it calls onCheckedItemSizeExceed instead.
            this.maximumCheckedItemCount = MAXIMUM_CHECKED_ITEM_COUNT;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is; only its title and checkbox are reset below.
                convertView = MarketAveragePriceChartFragment.this.getActivity().getLayoutInflater().inflate(R.layout.view_mrkt_check, null);
            }

            Market market = this.getItem(position);
            ((TextView)convertView.findViewById(R.id.textViewTitle)).setText(market.getName());
            this.processCheckBox(convertView, parent, position);

            return convertView;
        }

        @Override
        protected void onCheckedItemSizeExceed(int position) {
            super.onCheckedItemSizeExceed(position);

            // The limit is passed into the message string, so the toast shows the current maximum.
            SuperActivity.toast(MarketAveragePriceChartFragment.this.getActivity(), MarketAveragePriceChartFragment.this.getString(R.string.checked_market_size_exceed, this.maximumCheckedItemCount));
        }

        @Override
        protected void onItemCheckedChanged(int position, Market checkedItem, boolean checked) {
            super.onItemCheckedChanged(position, checkedItem, checked);

            // Codes are saved in getCheckedItems order; for example codes 0, 5 and 7 are saved as
            // "0,5,7". createMarketListAdapter reads this string back on the next first load.
            List<Market> checkedItems = this.getCheckedItems();
            List<String> marketCodes = new ArrayList<String>();
            for (Market market: checkedItems) {
                marketCodes.add(market.getCode());
            }

            // commit writes synchronously, so the saved codes are in place before the reload
            // starts.
            this.getContext().getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).edit().putString("avg_price_selected_market_codes", StringUtil.join(marketCodes, ",")).commit();
            MarketAveragePriceChartFragment.this.loadPriceData();
        }
    }

    private RadioGroup.OnCheckedChangeListener radioGroupRangeOptionCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any other id, including the -1 that clearCheck reports, keeps the previous option
            // but still reloads and saves.
            switch (checkedId) {
                case R.id.radioButtonDaily:
                    MarketAveragePriceChartFragment.this.selectedRangeOption = RANGE_OPTION_DAILY;
                    break;

                case R.id.radioButtonWeekly:
                    MarketAveragePriceChartFragment.this.selectedRangeOption = RANGE_OPTION_WEEKLY;
                    break;

                case R.id.radioButtonMonthly:
                    MarketAveragePriceChartFragment.this.selectedRangeOption = RANGE_OPTION_MONTHLY;
                    break;

                default:
                    break;
            }

            MarketAveragePriceChartFragment.this.loadPriceData();
            // apply saves in the background; the new option is already in the field, so the reload
            // above uses it.
            MarketAveragePriceChartFragment.this.getActivity().getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).edit().putInt("avg_price_chart_selected_range_option", MarketAveragePriceChartFragment.this.selectedRangeOption).apply();
        }
    };

    /**
     * Restores the checked markets from the saved comma-separated codes, in marketList order
     * rather than saved order. Each non-empty code goes through Integer.parseInt, so a non-numeric
     * saved code would throw. An empty preference splits to [""], which the emptiness test skips.
     */
    private void createMarketListAdapter() {
        String marketCodesString = this.getContext().getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).getString("avg_price_selected_market_codes", "");
        String marketCodes[] = marketCodesString.split(",");

        List<Market> defaultSequencialCheckedItems = new ArrayList<Market>();
        for (Market market: this.marketList) {
            for (String code: marketCodes) {
                if (StringUtil.isNotEmpty(code) == true) {
                    if (Integer.parseInt(code) == market.marketcode) {
                        if (defaultSequencialCheckedItems.contains(market) == false) {
                            defaultSequencialCheckedItems.add(market);
                        }
                    }
                }

                // Ends only the inner code loop once the count reaches the limit; the outer loop
                // continues over the remaining markets.
                if (defaultSequencialCheckedItems.size() >= MarketListAdapter.MAXIMUM_CHECKED_ITEM_COUNT) break;
            }
        }

        this.marketListAdapter = new MarketListAdapter(this.getContext(), this.marketList);
        if (defaultSequencialCheckedItems.size() > 0) {
            // Replaces the adapter's checked list directly, so onItemCheckedChanged does not run
            // and nothing is saved or reloaded here.
            this.marketListAdapter.sequencialCheckedItems.clear();
            this.marketListAdapter.sequencialCheckedItems.addAll(defaultSequencialCheckedItems);

            for (Market market: this.marketList) {
                if (defaultSequencialCheckedItems.contains(market)) {
                    market.selected = true;
                }
            }

            // Sorting happens after the selected flags are set.
            Collections.sort(this.marketList);
        }

        this.listViewMarket.setAdapter(this.marketListAdapter);
        this.listViewMarket.setOnItemClickListener(this.marketListAdapter);
        // With no saved selection, falls back to the code-0 entry. loadMarketData then calls
        // loadPriceData itself, because this path sends no check-change event.
        if (ValueUtil.isEmpty(defaultSequencialCheckedItems)) {
            this.checkDefaultSelectedMarket();
        }
    }

    /**
     * Adds every item whose marketcode is 0, which includes the all-markets entry from
     * loadMarketData, without going through the check-change callback.
     */
    private void checkDefaultSelectedMarket() {//저장된 값이 없을 때 평균가격을 체크한다.
        int itemCount = this.marketListAdapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            Market item = this.marketListAdapter.getItem(i);
            if (item.marketcode == 0) {
                this.marketListAdapter.sequencialCheckedItems.add(item);
            }
        }

        this.marketListAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the option to its button. An unknown option leaves btnId at 0, so no button is cleared
     * or checked.
     */
    private void checkRangeOption() {
        int btnId = 0;
        switch (this.selectedRangeOption) {
            case RANGE_OPTION_DAILY:
                btnId = R.id.radioButtonDaily;
                break;

            case RANGE_OPTION_WEEKLY:
                btnId = R.id.radioButtonWeekly;
                break;

            case RANGE_OPTION_MONTHLY:
                btnId = R.id.radioButtonMonthly;
                break;

            default:
                break;
        }

        if (btnId > 0) {
            // Clearing first makes the later setChecked an actual change even when that button was
            // already checked, so the listener always fires and reloads.
            this.radioGroupRangeOption.clearCheck();
        }

        int rangeOptionIDs[] = {
                R.id.radioButtonDaily, R.id.radioButtonWeekly, R.id.radioButtonMonthly
        };
        for (int id: rangeOptionIDs) {
            // Needs the fragment's view, so this only works after onCreateView has returned.
            RadioButton rb = this.getView().findViewById(id);
            if (id == btnId) {
                rb.setChecked(true);
            }
        }
    }

    /**
     * Returns quietly until a spcies is set and the adapter exists, and while a request is
     * running; callers count on the later trigger from the adapter, the radio group or
     * loadMarketData.
     */
    private void loadPriceData() {
        if (this.spcies == null) return;
        if (this.marketListAdapter == null) return;
        if (this.dataLoading == true) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("scode", this.spcies.getCode());

        List<Market> checkedItems = this.marketListAdapter.getCheckedItems();
        List<String> marketCodes = new ArrayList<String>();
        for (Market market: checkedItems) {
            marketCodes.add(market.getCode());
        }
        // Sends nothing when no market is checked, and the chart keeps its last data.
        if (marketCodes.size() == 0) {
            return;
        }

        // Set only after all the early returns, so a skipped call never leaves the flag stuck on.
        this.dataLoading = true;
        params.put("marketcodes", StringUtil.join(marketCodes, ","));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(S.TIME_ZONE);
        params.put("biddate_end", sdf.format(new Date()));

        Calendar cal = Calendar.getInstance(S.TIME_ZONE);
        // Counts back from today in S.TIME_ZONE. Daily goes back 4 days, so day D asks for D-4
        // through D, five days in all. Weekly goes back 34 days and monthly 150. An unknown option
        // leaves the start equal to the end.
        switch (MarketAveragePriceChartFragment.this.selectedRangeOption) {
            case RANGE_OPTION_DAILY:
                cal.add(Calendar.DATE, -4);
                break;

            case RANGE_OPTION_WEEKLY:
                cal.add(Calendar.DATE, -34);
                break;

            case RANGE_OPTION_MONTHLY:
                cal.add(Calendar.DATE, -150);
                break;
        }

        params.put("biddate_start", sdf.format(cal.getTime()));

        HttpPostTask task = new HttpPostTask(this.getContext());
        task.urlString = S.URL_MAFRA_V3_DAILY_AVERAGE_PRICE_RANGE;
        task.params = params;
        task.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask task, boolean success, JSONObject response) {
                // Cleared on both success and failure so the next request can run; dataLoaded is
                // set either way.
                MarketAveragePriceChartFragment.this.dataLoading = false;
                MarketAveragePriceChartFragment.this.dataLoaded = true;

                if (success) {
                    // A successful response must hold a daily_average_price_items array; each
                    // element becomes one AveragePrice.
                    JSONArray array = (JSONArray)response.get("daily_average_price_items");
                    Iterator iterator = array.iterator();
                    List<AveragePrice> priceList = new ArrayList<AveragePrice>();
                    while (iterator.hasNext()) {
                        JSONObject object = (JSONObject)iterator.next();
                        priceList.add(new AveragePrice(object));
                    }

                    Map<Integer, List<AveragePrice>> pricesByMarket = MarketAveragePriceChartFragment.this.separatePriceListByMarket(priceList);
                    MarketAveragePriceChartFragment.this.processChart(pricesByMarket);
                } else {
                    SuperActivity.toastErrorMessage(MarketAveragePriceChartFragment.this.getActivity(), response);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadMarketData() {
        // The context check keeps HttpPostTask from starting with a detached fragment.
        if (this.getContext() == null) return;
        if (this.spcies == null) return;
        if (this.dataLoading == true) return;

        this.dataLoading = true;

        Map<String, String> map = new HashMap<String, String>();
        map.put("scode", spcies.cd);
        // Asks the aggregation endpoint for values grouped on marketcode; the response lists them
        // under items.
        map.put("target_field", "marketcode");

        HttpPostTask task = new HttpPostTask(this.getContext());
        task.urlString = S.URL_MAFRA_V3_AGGR;
        task.params = map;
        task.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask task, boolean success, JSONObject response) {
                MarketAveragePriceChartFragment.this.dataLoading = false;
                // The fragment can be detached by the time the response arrives; stopping here
                // comes before getString, which needs a context.
                if (MarketAveragePriceChartFragment.this.getContext() == null) return;

                if (success) {
                    JSONArray jsonArray = (JSONArray)response.get("items");
                    List<Market> loadedList = Market.parseJsonArray(jsonArray);
                    // The synthetic all-markets entry uses code 0, which
                    // checkDefaultSelectedMarket looks for. It is inserted first, but the sort
                    // decides where it ends up.
                    Market defaultItem = new Market();
                    defaultItem.marketcode = 0;
                    defaultItem.marketname = MarketAveragePriceChartFragment.this.getString(R.string.average_price_of_all);
                    loadedList.add(0, defaultItem);

                    Collections.sort(loadedList);
                    // Appends, and this runs only on the first-initialization path, so the list is
                    // not filled twice by this fragment instance.
                    MarketAveragePriceChartFragment.this.marketList.addAll(loadedList);
                    MarketAveragePriceChartFragment.this.createMarketListAdapter();

                    // dataLoading was cleared above, so this request gets past the guard.
                    MarketAveragePriceChartFragment.this.loadPriceData();
                } else {
                    SuperActivity.toastErrorMessage(MarketAveragePriceChartFragment.this.getActivity(), response);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Groups prices into one list per marketcode, each sorted by AveragePrice's own ordering. For
     * example, rows for markets 0, 5 and 0 give {0: two rows, 5: one row}. An empty input gives an
     * empty map.
     */
    private Map<Integer, List<AveragePrice>> separatePriceListByMarket(List<AveragePrice> list) {
        Map<Integer, List<AveragePrice>> result = new HashMap<Integer, List<AveragePrice>>();
        for (AveragePrice averagePrice: list) {
            List<AveragePrice> pricesByMarket = result.get(averagePrice.marketcode);
            if (pricesByMarket == null) {
                pricesByMarket = new ArrayList<AveragePrice>();
                result.put(averagePrice.marketcode, pricesByMarket);
            }

            pricesByMarket.add(averagePrice);
        }

        for (Integer marketcode: result.keySet()) {
            List<AveragePrice> prices = result.get(marketcode);

            Collections.sort(prices);
        }

        return result;
    }

    /**
     * Adds one line per checked market, in checked order. A market with no rows is skipped without
     * moving to the next color, so colors go to the lines that are drawn, and the cap of three
     * checked markets keeps the index inside colors.
     */
    private void processChart(Map<Integer, List<AveragePrice>> priceList) {
        //목록 가져오기
        List<Market> markets = this.marketListAdapter.getCheckedItems();

        final LineData lineData = new LineData();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final SimpleDateFormat dateFormatMd = new SimpleDateFormat("M/d");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatMd.setTimeZone(sdf.getTimeZone());
        // Whole days since the epoch: getTime is UTC milliseconds, divided by 1000 and then by
        // 86400.
        final long today = new Date().getTime() / 1000 / (60 * 60 * 24);

        final int colors[] = {this.getResources().getColor(R.color.chart_line_1),
                this.getResources().getColor(R.color.chart_line_2),
                this.getResources().getColor(R.color.chart_line_3),};

        int i = 0;
        for (Market selectedMarket: markets) {
            List<AveragePrice> pricesByMarket = priceList.get(selectedMarket.marketcode);

            //계열 데이터 처리
            if (ValueUtil.isEmpty(pricesByMarket)) {
                continue;
            }

            final List<Entry> entries = new ArrayList<Entry>();
            for (AveragePrice price: pricesByMarket) {
                try {
                    Date date = sdf.parse(Integer.toString(price.biddate));
                    long value = date.getTime() / 1000 / (60 * 60 * 24);
                    // Both formats work in UTC, so the bid date D parses to 00:00 UTC of D, value
                    // is its day number whatever the device's zone, and x = D - today. The axis
                    // formatter then rebuilds 00:00 UTC of D, which prints as D.
                    long valueCorrected = value - today;
                    // y is the market's effective average price per kilogram, narrowed to float
                    // for the chart.
                    entries.add(new Entry(valueCorrected, (float)price.effectiveAverageKgPrice));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            LineDataSet dataSet = new LineDataSet(entries, selectedMarket.getName());
            dataSet.setDrawCircles(false);
            dataSet.setColor(colors[i]);
            // Transparent value text hides the per-point labels while the line itself is still
            // drawn.
            dataSet.setValueTextColor(Color.TRANSPARENT);
            dataSet.setLineWidth(1f);
            lineData.addDataSet(dataSet);
            i++;
        }

        this.chart.setData(lineData);

        XAxis xAxis = this.chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 keeps labels on whole-day steps, so one day is never labelled twice.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The formatter turns x back into a day number by adding today.
                long val = (long)(today + value) * 60 * 60 * 24 * 1000;
                Date date = new Date(val);
                return dateFormatMd.format(date);
            }
        });

        Description description = this.chart.getDescription();
        // The description shows the price unit, since the y values carry no unit of their own.
        description.setText(this.getString(R.string.chart_price_unit));
        description.setTextSize(13);
        description.setEnabled(true);

        this.chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        // Forces a redraw, so the new data and axis settings appear immediately.
        this.chart.invalidate();
    }
}
