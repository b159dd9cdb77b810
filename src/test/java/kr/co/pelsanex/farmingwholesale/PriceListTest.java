/*
 * Tests the price list tab of PriceInfoActivity, run by PriceFragment: paging while scrolling,
 * narrowing by date, the kg and sort dialogs, filters returned by the market and origin pickers or
 * loaded from saved favourites, and the collapsible filter area. openList() reopens the screen on
 * tab 2 and caches the activity, fragment and list in fields, so every test calls it before any
 * other helper. prices() reads the rows from the adapter inside the list's HeaderViewListAdapter,
 * and the waits poll it because every filter change reloads the list asynchronously. Each active
 * filter shows as a button in layoutSelectedOptions, and clicking one removes that filter.
 */
package kr.co.pelsanex.farmingwholesale;

import static kr.co.pelsanex.farmingwholesale.PriceInfoTest.ctx;
import static kr.co.pelsanex.farmingwholesale.PriceInfoTest.day;
import static kr.co.pelsanex.farmingwholesale.PriceInfoTest.fragment;
import static kr.co.pelsanex.farmingwholesale.PriceInfoTest.open;
import static kr.co.pelsanex.farmingwholesale.PriceInfoTest.ymd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import kr.co.pelsanex.farmingwholesale.dataobject.Grad;
import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Co;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Market;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Sanji;
import kr.co.pelsanex.farmingwholesale.dataobject.v3.MafraPrice;
import kr.co.pelsanex.farmingwholesale.pricefragment.PriceFragment;

import net.velrotor.android.view.DatePickerButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PriceListTest extends AppTest {
    private PriceInfoActivity activity;
    private PriceFragment fragment;
    private ListView listView;

    private void openList() {
        activity = open(2);
        fragment = fragment(activity, PriceFragment.class);
        listView = fragment.getView().findViewById(R.id.listView);
    }

    private <T extends android.view.View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    /** The price rows the list holds. */
    private List<MafraPrice> prices() {
        // Unwrapping the HeaderViewListAdapter leaves only the price rows, without the header or
        // the loading footer.
        ListAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        List<MafraPrice> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((MafraPrice) adapter.getItem(i));
        return items;
    }

    /** Waits for the list to hold count rows, all matching. */
    private void waitForRows(int count, Predicate<MafraPrice> match) {
        // Both the size check and the match read the adapter again on each poll, so they always
        // see the current rows.
        waitUntil(() -> prices().size() == count && prices().stream().allMatch(match));
    }

    private List<String> optionButtons() {
        LinearLayout options = view(R.id.layoutSelectedOptions);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) names.add(((Button) options.getChildAt(i)).getText().toString());
        return names;
    }

    private void removeOption(int index) {
        ((LinearLayout) view(R.id.layoutSelectedOptions)).getChildAt(index).performClick();
    }

    private AlertDialog waitForDialog() {
        // Dialogs open asynchronously, so this waits until the latest one is a showing
        // AlertDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstPageThenNextPagesWhenScrolledNearTheEnd() {
        openList();
        waitForRows(50, p -> true);
        AbsListView.OnScrollListener scroll = shadowOf(listView).getOnScrollListener();
        int headers = listView.getHeaderViewsCount();
        // Far from the end nothing is asked for (paging would add the loading footer at once).
        scroll.onScroll(listView, 0, 10, 50 + headers);
        assertEquals(0, listView.getFooterViewsCount());

        // With rows 25 to 35 in view the end is close enough, so the next page is requested and
        // the footer appears.
        scroll.onScroll(listView, 25, 10, 50 + headers);
        assertEquals(1, listView.getFooterViewsCount());
        waitForRows(100, p -> true);
        scroll.onScroll(listView, 80, 10, 100 + headers);
        // The third page brings only 20 rows, 120 in all, fewer than a full page of 50.
        waitForRows(120, p -> true);
        // Because the last page was short, paging stops and the footer is gone even at the very
        // end.
        scroll.onScroll(listView, 110, 10, 120 + headers); // the last page was short: no more requests
        assertEquals(0, listView.getFooterViewsCount());
        // Distinct identifiers show that no page was appended twice.
        assertEquals(120, prices().stream().map(p -> p.identifier).distinct().count());
    }

    @Test
    public void dateSetNarrowsToThatDayAndResetShowsAllDays() {
        openList();
        waitForRows(50, p -> true);
        DatePickerButton picker = view(R.id.datePickerButton);
        // Set while the next page loads, the date drops that page and loads its day.
        shadowOf(listView).getOnScrollListener().onScroll(listView, 25, 10, 50 + listView.getHeaderViewsCount());
        picker.setTimestamp(day(1));
        // The pending page is dropped and only the 20 rows of D1 remain.
        waitForRows(20, p -> p.biddate == ymd(1));

        // Calls the reset callback directly, as the picker would, bringing back the first page
        // across all days and the date_all label.
        picker.listener.onDateReset(picker);
        waitUntil(() -> prices().size() == 50 && prices().stream().anyMatch(p -> p.biddate != ymd(1)));
        assertEquals(activity.getString(R.string.date_all), picker.getText().toString());
    }

    @Test
    public void kgDialogFiltersAndItsButtonRemovesTheFilter() {
        openList();
        waitForRows(50, p -> true);
        ((Button) view(R.id.buttonKg)).performClick();
        AlertDialog dialog = waitForDialog();
        ListView choices = dialog.getListView();
        assertEquals(3, choices.getCount());
        assertEquals("2.5 kg", choices.getAdapter().getItem(0).toString());
        assertEquals("10 kg", choices.getAdapter().getItem(2).toString());
        // Choice 1 is the 5 kg entry among the three kg sizes offered.
        shadowOf(choices).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the 42 rows weighing 5 kg remain, and the filter shows as a "5 kg" button.
        waitForRows(42, p -> p.kg == 5f);
        assertEquals(List.of("5 kg"), optionButtons());

        removeOption(0);
        // Removing the button reloads the unfiltered first page.
        waitUntil(() -> prices().size() == 50 && prices().stream().anyMatch(p -> p.kg != 5f));
        assertTrue(optionButtons().isEmpty());
    }

    @Test
    public void kgPriceSortWithoutDateTakesTheNewestBidDate() {
        // Filters that match no auction give no date, so the sort is dropped again.
        Sanji nowhere = new Sanji("99999");
        nowhere.sanjiname = "없는 산지";
        Sanji.saveFavoriteSanjis(ctx(), List.of(nowhere));
        openList();
        String none = activity.getString(R.string.main_auc_not_exists);
        waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        ((Button) view(R.id.buttonOrder)).performClick();
        // Sort choice 1 orders by kg price, highest first, and needs a date; with filters that
        // match nothing no newest date exists, so the toast repeats and no sort button is added.
        shadowOf(waitForDialog().getListView()).performItemClick(1);
        waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("없는 산지"), optionButtons());

        removeOption(0);
        waitForRows(50, p -> true);
        // A date picker opened and cancelled first does not block the date set below.
        ((DatePickerButton) view(R.id.datePickerButton)).performClick();
        // The cancelled date picker must not keep the date set by the sort below from taking
        // effect.
        ShadowDialog.getLatestDialog().cancel();
        ((Button) view(R.id.buttonOrder)).performClick();
        AlertDialog dialog = waitForDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        // Picking the kg price sort with no date set first shows filter_order_required_aucng_de,
        // then loads the newest bid date.
        assertEquals(activity.getString(R.string.filter_order_required_aucng_de), ShadowToast.getTextOfLatestToast());

        waitForRows(20, p -> p.biddate == ymd(0));
        List<MafraPrice> rows = prices();
        // Rows are in kg price order, highest first, with ties allowed.
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i - 1).kgprice >= rows.get(i).kgprice);
        // The picker now shows D0, the newest bid date.
        assertEquals(day(0), ((DatePickerButton) view(R.id.datePickerButton)).getSelectedTimestamp());
        assertTrue(optionButtons().contains(activity.getString(R.string.filter_order_kgprice_desc)));
    }

    @Test
    public void marketAndOriginPickerResultsFilterTheList() {
        openList();
        waitForRows(50, p -> true);
        ((Button) view(R.id.buttonMarket)).performClick();
        // getNextStartedActivity returns the intent the market button started, so the picker
        // result can be sent back against it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarketListActivity.class.getName(), started.getComponent().getClassName());
        Market market = new Market();
        market.marketcode = 210001;
        market.marketname = "부산엄궁도매";
        ArrayList<Market> markets = new ArrayList<>(List.of(market));
        // The result mimics MarketListActivity returning 부산엄궁도매 under "marketList"; its 24 rows
        // are all that remain.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("marketList", markets));
        waitForRows(24, p -> p.marketcode == 210001);

        ((Button) view(R.id.buttonSanji)).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OkdabSanjiListActivity.class.getName(), started.getComponent().getClassName());
        Sanji sanji = new Sanji("47170");
        sanji.sanjiname = "경북 안동시";
        ArrayList<Sanji> sanjis = new ArrayList<>(List.of(sanji));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("sanjiList", sanjis));
        // Market and origin filters apply together, so the rows shrink below 24 and each one
        // matches both.
        waitUntil(() -> !prices().isEmpty() && prices().size() < 24
                && prices().stream().allMatch(p -> p.marketcode == 210001 && "경북 안동시".equals(p.sanji)));
        assertEquals(List.of("부산엄궁도매", "경북 안동시"), optionButtons());

        // Removing the market filter leaves the origin one.
        removeOption(0);
        waitUntil(() -> prices().stream().anyMatch(p -> p.marketcode != 210001)
                && prices().stream().allMatch(p -> "경북 안동시".equals(p.sanji)));
        assertEquals(List.of("경북 안동시"), optionButtons());
    }

    @Test
    public void filterAreaShownOrHiddenIsRemembered() {
        openList();
        LinearLayout filter = view(R.id.layoutFilter);
        Button toggle = view(R.id.buttonFilter);
        // The filter area is shown unless a stored preference says otherwise.
        assertTrue(filter.getLayoutParams().height > 0);
        assertEquals(activity.getString(R.string.hide_filter), toggle.getText().toString());

        toggle.performClick();
        // Idling 500 ms lets the collapse animation finish before the height is read.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, filter.getLayoutParams().height);
        assertFalse(ctx().getSharedPreferences(S.TAG, 0).getBoolean("price_filter_is_showing", true));

        // A new screen reads price_filter_is_showing and starts collapsed, with the show_filter
        // label.
        openList();
        assertEquals(0, ((LinearLayout) view(R.id.layoutFilter)).getLayoutParams().height);
        assertEquals(activity.getString(R.string.show_filter), ((Button) view(R.id.buttonFilter)).getText().toString());
    }

    @Test
    public void favouriteMarketsCosAndOriginsAreTheStartingFilters() {
        Market market = new Market();
        market.marketcode = 210001;
        market.marketname = "부산엄궁도매";
        Co co = new Co(11000101);
        co.coname = "서울청과";
        Sanji sanji = new Sanji("47210");
        sanji.sanjiname = "경북 영주시";
        Market.saveFavoriteMarketsCos(ctx(), List.of(market), List.of(co));
        Sanji.saveFavoriteSanjis(ctx(), List.of(sanji));

        openList();
        // Saved favourites become the first filters, in the order market, company, then origin.
        assertEquals(List.of("부산엄궁도매", "서울청과", "경북 영주시"), optionButtons());
        // A row passes when it is at the market or from the company, and in every case only from
        // the origin.
        waitUntil(() -> !prices().isEmpty() && prices().stream().allMatch(
                p -> (p.marketcode == 210001 || p.cocode == 11000101) && "경북 영주시".equals(p.sanji)));
        assertTrue(prices().stream().anyMatch(p -> p.marketcode == 210001));
        assertTrue(prices().stream().anyMatch(p -> p.cocode == 11000101));
    }

    @Test
    public void filterItemsMissingNamesOrCodesSortAndHashAsTheyCompare() {
        Co named = new Co(1);
        named.coname = "서울청과";
        List<Co> cos = new ArrayList<>(List.of(new Co(2), named));
        // Sorting must not throw when one company has no name.
        Collections.sort(cos);
        Spcies coded = new Spcies();
        coded.cd = "060101";
        List<Spcies> spcies = new ArrayList<>(List.of(new Spcies(), coded));
        // A species without a code sorts with cdComparator without throwing.
        Collections.sort(spcies, NameObject.cdComparator);
        Sanji andong = new Sanji("47170"), sameName = new Sanji("47171"), unnamed = new Sanji("47210");
        andong.sanjiname = sameName.sanjiname = "경북 안동시";
        List<Sanji> sanjis = new ArrayList<>(List.of(unnamed, andong, new Sanji()));
        // Origins with no name and one built with no code can be sorted together with named ones.
        Collections.sort(sanjis);

        // Equal objects hash alike: a set keeps one origin per name, and keeps a grade without a code.
        assertEquals(1, new HashSet<>(List.of(andong, sameName)).size());
        // A grade with no code can be hashed and stored in a set.
        assertEquals(1, new HashSet<>(List.of(new Grad())).size());
    }
}
