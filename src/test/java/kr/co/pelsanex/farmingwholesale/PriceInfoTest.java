/*
 * Exercises PriceInfoActivity, the three-tab price screen for one species, against the data served
 * at serverUrl(). open() writes the saved tab index into the S.TAG preferences before building the
 * activity, so the view pager starts on that tab, and fragment() then polls the fragment manager
 * until the wanted fragment has a view. Days are counted back from today in Asia/Seoul as D0, D1
 * and so on; date(), day() and ymd() turn an offset into a LocalDate, epoch seconds for the date
 * picker, or the yyyyMMdd integer the rows use. post() asks the same endpoints the app uses, so
 * expected numbers come from the data itself. These static helpers are also used by PriceListTest.
 */
package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.farmingwholesale.pricefragment.MarketAveragePriceChartFragment;
import kr.co.pelsanex.farmingwholesale.pricefragment.MarketAveragePriceFragment;

import net.velrotor.android.view.DatePickerButton;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PriceInfoTest extends AppTest {
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the price screen for 060101 후지 as the app does, on the given saved tab. */
    static PriceInfoActivity open(int tab) {
        return Robolectric.buildActivity(PriceInfoActivity.class, intent(tab)).setup().get();
    }

    static Intent intent(int tab) {
        // commit() writes synchronously, so the tab index is stored before the activity reads it
        // while it is being set up.
        ctx().getSharedPreferences(S.TAG, 0).edit().putInt("price_info_view_pager_current_item", tab).commit();
        Spcies spcies = new Spcies();
        spcies.cd = "060101";
        spcies.nm = "후지";
        spcies.prdlstCd = "0601";
        spcies.prdlstNm = "사과";
        return new Intent(ctx(), PriceInfoActivity.class).putExtra("spcies", spcies);
    }

    static <T extends Fragment> T fragment(PriceInfoActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Fragments are attached asynchronously; a pass that finds nothing leaves found empty, so
        // only the pass that succeeds fills it.
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found.add(type.cast(f));
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** The list's item rows (headers and footers left out) as the list would show them. */
    static List<View> rows(ListView listView) {
        List<View> rows = new ArrayList<>();
        int headers = listView.getHeaderViewsCount();
        // The adapter's count includes header and footer rows, so the loop starts after the
        // headers and stops before the footers; each row is inflated fresh with convertView null.
        for (int i = headers; i < listView.getAdapter().getCount() - listView.getFooterViewsCount(); i++) {
            rows.add(listView.getAdapter().getView(i, null, listView));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** D<n>: today in Asia/Seoul, where the stand-in's auction days are counted, minus n days. */
    static LocalDate date(int n) {
        return LocalDate.now(ZoneId.of("Asia/Seoul")).minusDays(n);
    }

    /** Seconds at local midnight of D<n>, for the date picker. */
    static long day(int n) {
        // The picker works in local time, so midnight is taken in the system zone while the day
        // itself is chosen in Asia/Seoul.
        return date(n).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static int ymd(int n) {
        // LocalDate prints as yyyy-MM-dd; removing the dashes and parsing gives the eight-digit
        // yyyyMMdd integer that biddate holds.
        return Integer.parseInt(date(n).toString().replace("-", ""));
    }

    /**
     * setDoOutput(true) makes the connection send the body as a POST form; the reply must be a
     * JSON object holding a "daily_average_price_items" array, or the casts throw.
     */
    static JSONArray post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String json = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return (JSONArray) ((JSONObject) JSONValue.parse(json)).get("daily_average_price_items");
    }

    static double number(String text) {
        // Strips thousands separators and the percent sign before parsing, so "1,234" gives 1234.0
        // and "-2.5%" gives -2.5.
        return Double.parseDouble(text.replace(",", "").replace("%", ""));
    }

    @Test
    public void threeTabsAndReopensOnLastTab() {
        PriceInfoActivity activity = open(0);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.average_price_by_market), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.average_price_chart), tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.price_list), tabs.getTabAt(2).getText());

        tabs.getTabAt(2).select();
        // Selecting a tab stores its index asynchronously, so the test waits until the preference
        // reads 2.
        waitUntil(() -> ctx().getSharedPreferences(S.TAG, 0).getInt("price_info_view_pager_current_item", -1) == 2);

        // Reusing the same intent skips intent(), so the stored index stays at 2 and the new
        // activity must reopen on that tab.
        PriceInfoActivity again = Robolectric.buildActivity(PriceInfoActivity.class, activity.getIntent()).setup().get();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(((TabLayout) again.findViewById(R.id.tabLayout)).getTabAt(2).isSelected());
    }

    @Test
    public void fragmentToastWaitsUntilItsTabIsShown() {
        // Opening on tab 1 still creates the tab-0 fragment, because a ViewPager also keeps the
        // pages next to the shown one.
        PriceInfoActivity activity = open(1);
        MarketAveragePriceFragment fragment = fragment(activity, MarketAveragePriceFragment.class);
        ListView listView = fragment.getView().findViewById(R.id.listView);
        waitUntil(() -> rows(listView).size() == 5);

        ((DatePickerButton) fragment.getView().findViewById(R.id.datePickerButton)).setTimestamp(day(3));
        View noData = fragment.getView().findViewById(R.id.noDataTextView);
        waitUntil(() -> noData.getVisibility() == View.VISIBLE);
        String message = activity.getString(R.string.main_auc_not_exists_for_date);
        // The empty-day toast is held back while its tab is off screen and appears only once tab 0
        // is selected.
        assertFalse(ShadowToast.showedToast(message));

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(0).select();
        waitUntil(() -> ShadowToast.showedToast(message));
    }

    @Test
    public void averagePriceByMarketAgainstPreviousTradingDay() throws Exception {
        PriceInfoActivity activity = open(0);
        MarketAveragePriceFragment fragment = fragment(activity, MarketAveragePriceFragment.class);
        ListView listView = fragment.getView().findViewById(R.id.listView);
        waitUntil(() -> rows(listView).size() == 5);

        // Picking D1 and, before it answers, D2 loads D2 and compares with D4, the previous day
        // with rows (D3 is a gap).
        ((DatePickerButton) fragment.getView().findViewById(R.id.datePickerButton)).setTimestamp(day(1));
        ((DatePickerButton) fragment.getView().findViewById(R.id.datePickerButton)).setTimestamp(day(2));
        // Two quick date changes must leave only the D2 answer in place; waiting on the items'
        // biddate shows that a late D1 reply did not win.
        waitUntil(() -> fragment.items.size() == 5 && fragment.items.get(0).biddate == ymd(2) && rows(listView).size() == 5);
        // Marketcode 0 in the list stands for the all-markets average, which the screen labels
        // average_price_of_all.
        JSONArray today = post("/v3/mafra_price_daily_average_price", "scode=060101&biddate=" + ymd(2));
        JSONArray before = post("/v3/mafra_price_daily_average_price_prevday",
                "scode=060101&biddate=" + ymd(2) + "&marketcodes=0,110001,210001,220001,240001");
        List<View> shown = rows(listView);
        for (int i = 0; i < 5; i++) {
            JSONObject now = (JSONObject) today.get(i), prev = (JSONObject) before.get(i);
            double price = ((Number) now.get("effective_average_kg_price")).doubleValue();
            double prevPrice = ((Number) prev.get("effective_average_kg_price")).doubleValue();
            String name = ((Number) now.get("marketcode")).intValue() == 0
                    ? activity.getString(R.string.average_price_of_all) : (String) now.get("marketname");
            View row = null;
            // Rows are matched by name because the shown order need not follow the response order;
            // a missing row leaves null and fails on the next line.
            for (View r : shown) if (text(r, R.id.textViewMrkt).equals(name)) row = r;
            // The tolerances allow for rounding on screen; for example a price of 2200 against
            // 2000 the day before shows a change of 200 and a rate of 2200 / 2000 * 100 - 100 =
            // 10.0.
            assertEquals(name, price, number(text(row, R.id.textViewAvrg)), 0.5);
            assertEquals(name, price - prevPrice, number(text(row, R.id.textViewChangedPrice)), 0.5);
            assertEquals(name, price / prevPrice * 100 - 100, number(text(row, R.id.textViewChangedRate)), 0.05);
        }

        // D3 has no rows: the list empties and, this tab being shown, the toast comes at once.
        ((DatePickerButton) fragment.getView().findViewById(R.id.datePickerButton)).setTimestamp(day(3));
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.main_auc_not_exists_for_date)));
        assertEquals(0, rows(listView).size());

        // Reset in the picker puts the tab back on the device's today and loads its rows.
        fragment.getView().findViewById(R.id.datePickerButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Reset uses the device's own date through LocalDate.now() in the system zone, not the
        // Asia/Seoul date used by date().
        int deviceToday = Integer.parseInt(LocalDate.now().toString().replace("-", ""));
        waitUntil(() -> fragment.items.size() == 5 && fragment.items.get(0).biddate == deviceToday && rows(listView).size() == 5);
    }

    @Test
    public void answersComingAfterTheScreenClosedAreDropped() {
        List<Runnable> requests = new ArrayList<>();
        // Background work of AsyncTask is collected instead of run, so every request is still
        // pending when the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<PriceInfoActivity> controller = Robolectric.buildActivity(PriceInfoActivity.class, intent(1)).setup();
        controller.pause().stop().destroy();
        assertFalse(requests.isEmpty());
        // Running the held requests and idling the main looper delivers their answers to a
        // destroyed screen; the test passes as long as nothing throws.
        for (Runnable request : requests) request.run();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chartOfCheckedMarketsKeptInPreferences() {
        PriceInfoActivity activity = open(1);
        MarketAveragePriceChartFragment fragment = fragment(activity, MarketAveragePriceChartFragment.class);
        LineChart chart = fragment.getView().findViewById(R.id.chart);
        ListView markets = fragment.getView().findViewById(R.id.listViewMarket);
        String all = activity.getString(R.string.average_price_of_all);
        waitUntil(() -> chart.getData() != null && chart.getData().getDataSets().size() == 1);
        assertEquals(all, chart.getData().getDataSets().get(0).getLabel());
        // Four points rather than five, because D3 has no rows.
        assertEquals(4, chart.getData().getDataSets().get(0).getEntryCount()); // daily: D4 to D0
        // Each point is labelled with its own bid date.
        List<String> labels = new ArrayList<>();
        for (Entry entry : ((LineDataSet) chart.getData().getDataSets().get(0)).getValues()) {
            labels.add(chart.getXAxis().getValueFormatter().getFormattedValue(entry.getX(), chart.getXAxis()));
        }
        List<String> bidDates = new ArrayList<>();
        // Expected labels are month/day without zero padding, one for each day that has data.
        for (int n : new int[] {4, 2, 1, 0}) {
            bidDates.add(date(n).getMonthValue() + "/" + date(n).getDayOfMonth());
        }
        assertEquals(bidDates, labels);
        assertEquals(5, rows(markets).size());
        assertEquals(all, text(rows(markets).get(0), R.id.textViewTitle));

        // Check rows 1 and 2 (광주각화도매, 대구북부도매), then a fourth is refused.
        int headers = markets.getHeaderViewsCount();
        // Clicks rows 1 to 3 after the headers; after each of the first two clicks the chart grows
        // to i + 1 lines, and the third click would be a fourth line, which is refused.
        for (int i = 1; i <= 3; i++) {
            int position = headers + i;
            markets.performItemClick(markets.getAdapter().getView(position, null, markets), position, position);
            if (i < 3) waitUntil(() -> chart.getData().getDataSets().size() == position - headers + 1);
        }
        assertEquals(activity.getString(R.string.checked_market_size_exceed, 3), ShadowToast.getTextOfLatestToast());
        // Checked market codes are stored in the order they were checked, starting with 0 for the
        // all-markets line.
        assertEquals("0,240001,220001", ctx().getSharedPreferences(S.TAG, 0).getString("avg_price_selected_market_codes", null));

        // Weekly: each market's line covers the six trading days from D6 to D0.
        ((RadioButton) fragment.getView().findViewById(R.id.radioButtonWeekly)).performClick();
        waitUntil(() -> ((LineDataSet) chart.getData().getDataSets().get(0)).getEntryCount() == 6);
        // The weekly option is stored as 2 under avg_price_chart_selected_range_option.
        assertEquals(2, ctx().getSharedPreferences(S.TAG, 0).getInt("avg_price_chart_selected_range_option", 0));

        // A new activity must restore the three checked lines and the weekly range from the
        // preferences alone.
        PriceInfoActivity again = Robolectric.buildActivity(PriceInfoActivity.class, activity.getIntent()).setup().get();
        MarketAveragePriceChartFragment restored = fragment(again, MarketAveragePriceChartFragment.class);
        LineChart chart2 = restored.getView().findViewById(R.id.chart);
        waitUntil(() -> chart2.getData() != null && chart2.getData().getDataSets().size() == 3);
        assertTrue(((RadioButton) restored.getView().findViewById(R.id.radioButtonWeekly)).isChecked());
        assertEquals(6, ((LineDataSet) chart2.getData().getDataSets().get(2)).getEntryCount());
        List<View> marketRows = rows(restored.getView().findViewById(R.id.listViewMarket));
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 3, ((CheckBox) marketRows.get(i).findViewById(R.id.checkBox)).isChecked());
            // The first three rows are checked and show the same markets as the first three rows
            // of the earlier screen.
            if (i < 3) assertEquals(text(rows(markets).get(i), R.id.textViewTitle), text(marketRows.get(i), R.id.textViewTitle));
        }
    }
}
