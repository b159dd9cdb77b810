/*
 * Drives MarketListActivity under Robolectric to check how it orders and pre-checks markets and
 * their companies, what it returns when the selection is applied, and how it keeps favourites.
 * Each test builds an intent the way the price screen or the drawer would and opens the activity.
 * It then waits for the asynchronous load to fill the list and reads rows by asking the adapter
 * for group and child views directly. Favourites written by one activity are read back through
 * Market.getFavoriteMarketsCos or by opening a second activity in the same test, so the order of
 * steps inside each test matters.
 */
package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Co;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Market;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MarketListTest extends AppTest {
    /**
     * Menu item ids handed to onOptionsItemSelected through RoboMenuItem; the activity must treat
     * 1 as apply and 2 as reset for these tests to reach the right branch.
     */
    private static final int APPLY = 1, RESET = 2;

    /** The intent as PriceFragment.startMarketActivity builds it for 후지 with 대구 and 항도청과 picked. */
    private static Intent fromPriceFragment() {
        return fromPriceFragment("060101", "후지", 220001, "대구북부도매", 21000102, "항도청과");
    }

    /**
     * The activity reads the picks as parcelable array-list extras under "marketList" and
     * "coList", and the species under "spcies", so each pick is wrapped in a one-element ArrayList
     * under those exact keys.
     */
    private static Intent fromPriceFragment(String cd, String nm, int marketcode, String marketname, int cocode, String coname) {
        Spcies spcies = new Spcies();
        spcies.cd = cd;
        spcies.nm = nm;
        Market market = new Market();
        market.marketcode = marketcode;
        market.marketname = marketname;
        Co co = new Co(cocode);
        co.coname = coname;
        return new Intent(RuntimeEnvironment.getApplication(), MarketListActivity.class)
                .putExtra("spcies", spcies)
                .putParcelableArrayListExtra("marketList", new ArrayList<>(Arrays.asList(market)))
                .putParcelableArrayListExtra("coList", new ArrayList<>(Arrays.asList(co)));
    }

    private static MarketListActivity open(Intent intent) {
        MarketListActivity activity = Robolectric.buildActivity(MarketListActivity.class, intent).setup().get();
        // setup() returns before the market data arrives; polling until four markets are listed
        // and the fourth has two companies makes sure the whole data set these tests count on is
        // in place before any row is read.
        waitUntil(() -> activity.marketList.size() == 4 && activity.marketList.get(3).coList.size() == 2);
        return activity;
    }

    private static View group(MarketListActivity activity, int position) {
        // With convertView null the adapter inflates a fresh row on every call, so each call shows
        // the current checked state rather than a recycled view; the list view is passed only as
        // the parent.
        return activity.adapter.getGroupView(position, false, null, activity.findViewById(R.id.listView));
    }

    private static View child(MarketListActivity activity, int group, int position) {
        return activity.adapter.getChildView(group, position, false, null, activity.findViewById(R.id.listView));
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString();
    }

    private static CheckBox box(View row) {
        return row.findViewById(R.id.checkBox);
    }

    private static List<String> names(List<?> list) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result; every element that is not a Market is cast to Co, so
        // any other type would throw ClassCastException.
        if (list != null) for (Object o : list) names.add(o instanceof Market ? ((Market) o).marketname : ((Co) o).coname);
        return names;
    }

    private static AlertDialog saveFavsDialog() {
        // getLatestDialog is the last dialog shown in the process, so this fails if applying did
        // not bring up a showing AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** The button's listener runs from a message posted to the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, the finish and the result set by the listener would not yet have
        // happened when the test asserts on them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsPickedFirstChecksWholeMarketAndReturnsSelection() {
        MarketListActivity activity = open(fromPriceFragment());

        // picked market first, then the market holding the picked company, then by name
        List<String> markets = new ArrayList<>();
        for (int i = 0; i < 4; i++) markets.add(title(group(activity, i)));
        assertEquals(Arrays.asList("대구북부도매", "부산엄궁도매", "광주각화도매", "서울가락도매"), markets);
        // A picked market checks its group and every child, while a picked company checks only
        // itself, leaving its market's group box and its sibling unchecked.
        assertTrue(box(group(activity, 0)).isChecked());
        assertTrue(box(child(activity, 0, 0)).isChecked() && box(child(activity, 0, 1)).isChecked());
        assertEquals("항도청과", title(child(activity, 1, 0)));
        assertTrue(box(child(activity, 1, 0)).isChecked());
        assertFalse(box(group(activity, 1)).isChecked() || box(child(activity, 1, 1)).isChecked());

        // checking 광주각화도매 checks both its companies
        box(group(activity, 2)).performClick();
        // Fresh child views are fetched after the click, so they show the state the adapter now
        // holds.
        assertTrue(box(child(activity, 2, 0)).isChecked() && box(child(activity, 2, 1)).isChecked());

        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        // Answering no finishes with the result but does not store favourites, as the last
        // assertion shows.
        press(saveFavsDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Fully checked markets come back in marketList; 항도청과 comes back alone in coList because
        // its market is only partly checked, and 광주각화도매's companies are not listed on their own.
        assertEquals(Arrays.asList("대구북부도매", "광주각화도매"), names(result.getParcelableArrayListExtra("marketList")));
        assertEquals(Arrays.asList("항도청과"), names(result.getParcelableArrayListExtra("coList")));
        assertTrue(Market.getFavoriteMarketsCos(activity).isEmpty());
    }

    @Test
    public void resetClearsSelectionAndApplyReturnsNothing() {
        MarketListActivity activity = open(fromPriceFragment());

        // Reset clears all four groups and both children of each.
        activity.onOptionsItemSelected(new RoboMenuItem(RESET));
        for (int g = 0; g < 4; g++) {
            assertFalse(box(group(activity, g)).isChecked());
            for (int c = 0; c < 2; c++) assertFalse(box(child(activity, g, c)).isChecked());
        }

        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        // With nothing checked, apply finishes at once without the favourites dialog, and the
        // result intent carries no extras.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertNull(result.getExtras());
    }

    @Test
    public void yesSavesFavouritesAndDoNotShowAgainIsRemembered() {
        MarketListActivity activity = open(fromPriceFragment());

        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        AlertDialog dialog = saveFavsDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).performClick();
        // Ticking the dialog's check box before answering yes both saves the current picks as
        // favourites and stops the dialog from being shown again.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        Map<String, List<?>> favs = Market.getFavoriteMarketsCos(activity);
        // Favourites hold only what was picked, stored under "market_items" and "co_items".
        assertEquals(Arrays.asList("대구북부도매"), names(favs.get("market_items")));
        assertEquals(Arrays.asList("항도청과"), names(favs.get("co_items")));

        MarketListActivity again = open(fromPriceFragment());
        Dialog before = ShadowDialog.getLatestDialog();
        again.onOptionsItemSelected(new RoboMenuItem(APPLY));
        // The latest dialog is still the earlier one, so the second apply finished straight away
        // without asking.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
        assertEquals(Arrays.asList("대구북부도매"),
                names(shadowOf(again).getResultIntent().getParcelableArrayListExtra("marketList")));
    }

    @Test
    public void dropsPicksThatDidNotTradeAndClosesWhenNoMarketTraded() {
        // 고등어 has no auctions at 서울가락도매 or 서울청과, so both picks are dropped, a toast names them,
        // and only 부산엄궁도매 is listed.
        Intent intent = fromPriceFragment("610101", "고등어", 110001, "서울가락도매", 11000101, "서울청과");
        MarketListActivity activity = Robolectric.buildActivity(MarketListActivity.class, intent).setup().get();
        // This data set does not reach four markets, so open() cannot be used; the wait here goes
        // by the adapter's counts instead.
        waitUntil(() -> activity.adapter.getGroupCount() == 1 && activity.adapter.getChildrenCount(0) > 0);
        assertEquals("부산엄궁도매", title(group(activity, 0)));
        assertEquals("고등어 경락 내역이 없는 서울가락도매, 서울청과 은(는) 선택에서 제외되었습니다.", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        // No pick survived, so apply returns a result with no extras.
        assertNull(shadowOf(activity).getResultIntent().getExtras());

        // 감홍 trades at no market: the activity shows main_mrkt_not_exists and finishes itself with
        // RESULT_OK, without any user action.
        intent = fromPriceFragment("060103", "감홍", 110001, "서울가락도매", 11000101, "서울청과");
        MarketListActivity none = Robolectric.buildActivity(MarketListActivity.class, intent).setup().get();
        waitUntil(none::isFinishing);
        assertEquals(none.getString(R.string.main_mrkt_not_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
    }

    @Test
    public void fromDrawerSavesFavouritesOrRemovesThemWhenNothingIsChecked() {
        // A favourite market that no longer trades is dropped with a notice.
        Market closed = new Market();
        // A favourite market code that no listed market has is saved before opening.
        closed.marketcode = 999999;
        closed.marketname = "폐장시장";
        Market.saveFavoriteMarketsCos(RuntimeEnvironment.getApplication(), List.of(closed), List.of());
        // The "all_mrkt" flag opens the list as the drawer does, with no species, so no species
        // name comes before the text of the drop notice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketListActivity.class).putExtra("all_mrkt", true);
        MarketListActivity activity = open(intent);
        assertEquals(" 경락 내역이 없는 폐장시장 은(는) 선택에서 제외되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("광주각화도매", title(group(activity, 0)));
        // Checks the whole of 서울가락도매 and only 광주청과 inside 광주각화도매.
        box(group(activity, 3)).performClick(); // 서울가락도매
        box(child(activity, 0, 0)).performClick(); // 광주청과
        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        // In this mode apply finishes without any dialog button being pressed and stores the
        // checked items as favourites directly.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<String, List<?>> favs = Market.getFavoriteMarketsCos(activity);
        assertEquals(Arrays.asList("서울가락도매"), names(favs.get("market_items")));
        assertEquals(Arrays.asList("광주청과"), names(favs.get("co_items")));

        // opened again the favourites come first and checked; unchecking them all removes them
        MarketListActivity again = open(intent);
        // Favourites are listed first and checked: the favourite market, then the market holding
        // the favourite company.
        assertEquals("서울가락도매", title(group(again, 0)));
        assertEquals("광주각화도매", title(group(again, 1)));
        assertEquals("광주청과", title(child(again, 1, 0)));
        box(group(again, 0)).performClick();
        box(child(again, 1, 0)).performClick();
        again.onOptionsItemSelected(new RoboMenuItem(APPLY));
        assertTrue(again.isFinishing());
        // Unchecking every favourite and applying clears the stored favourites entirely.
        assertTrue(Market.getFavoriteMarketsCos(again).isEmpty());
    }
}
