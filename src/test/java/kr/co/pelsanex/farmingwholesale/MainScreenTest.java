/*
 * Drives MainActivity under Robolectric against the API server that AppTest starts. It covers
 * keyword search into a grouped expandable list and leaving search by back, cancel or clear. It
 * also covers toasts for an empty keyword or no hits, the all-items and top-hit tabs, drawer
 * items, the recent list after a species is opened, and the one-time shortcut request. List data
 * arrives asynchronously, so most checks wait with waitUntil. The helpers build the activity, read
 * adapters and names, type and run a search, and click groups by flat list position.
 */
package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.farmingwholesale.dataobject.Prdlst;
import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.utility.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    /**
     * Runs the full lifecycle to visible, so the first tab and the shortcut request have run.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The search results list and the all-items tab list both use this adapter.
     */
    private static MainActivity.PrdlstSpciesAdapter adapter(ExpandableListView listView) {
        return (MainActivity.PrdlstSpciesAdapter) listView.getExpandableListAdapter();
    }

    /**
     * Flattens groups to names. A NameObject gives its name, and a list is wrapped in brackets
     * around its own toString. For example, a list holding one species named 월동배추 gives "[" +
     * "[월동배추]" + "]" = "[[월동배추]]".
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) names.add(item instanceof NameObject ? ((NameObject) item).getName() : "[" + names((List<?>) item) + "]");
        return names;
    }

    private static void search(MainActivity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.editTextKeyword)).setText(keyword);
        activity.findViewById(R.id.buttonSearch).performClick();
    }

    /**
     * performItemClick needs a flat position, so the group index is packed and converted; the
     * click toggles the group as a tap would.
     */
    private static void clickGroup(ExpandableListView listView, int group) {
        listView.performItemClick(null, listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
    }

    @Test
    public void searchGroupsResultsAndOpensTappedSpcies() {
        MainActivity activity = start();
        EditText editText = activity.findViewById(R.id.editTextKeyword);
        ExpandableListView listView = activity.findViewById(R.id.listViewSearchResults);
        // The IME search action runs the same search as the button.
        editText.setText("배");
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> adapter(listView).getGroupCount() > 0);

        assertEquals(View.GONE, activity.findViewById(R.id.layoutTab).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchResults).getVisibility());
        List<Object> groups = adapter(listView).groups;
        // Group 0 must be the shared title object itself, compared by identity.
        assertTrue(groups.get(0) == Prdlst.getDummyTitlePrdlst(activity));
        // The groups are the item-results title, two items matching "배", and one group that is a
        // list of species results. The species group starts expanded and the item groups start
        // collapsed.
        assertEquals(List.of(activity.getString(R.string.main_prdlst_search_results), "배", "배추", "[[월동배추]]"), names(groups));
        assertFalse(listView.isGroupExpanded(1));
        assertTrue(listView.isGroupExpanded(3));
        View title = adapter(listView).getGroupView(0, false, null, listView);
        assertEquals(activity.getString(R.string.main_prdlst_search_results), ((TextView) title.findViewById(R.id.textViewTitle)).getText().toString());
        View spciesTitle = adapter(listView).getGroupView(3, true, null, listView);
        assertEquals(activity.getString(R.string.main_spcies_search_results), ((TextView) spciesTitle.findViewById(R.id.textViewTitle)).getText().toString());

        // Expanding an item group fetches its species, so the wait covers both the expansion and
        // the single child arriving.
        clickGroup(listView, 1);
        waitUntil(() -> listView.isGroupExpanded(1) && adapter(listView).getChildrenCount(1) == 1);
        assertEquals("신고", ((Spcies) adapter(listView).getChild(1, 0)).nm);

        // Tapping a species child starts PriceInfoActivity with that species as a parcelable
        // extra.
        listView.performItemClick(null, listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PriceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("060201", ((Spcies) intent.getParcelableExtra("spcies")).cd);
    }

    @Test
    public void backHomeAndClearReturnFromSearch() {
        MainActivity activity = start();
        EditText editText = activity.findViewById(R.id.editTextKeyword);
        ExpandableListView listView = activity.findViewById(R.id.listViewSearchResults);

        search(activity, "사과");
        waitUntil(() -> adapter(listView).getGroupCount() > 0);
        // Back while results show returns to the tabs and empties the keyword instead of
        // finishing.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSearchResults).getVisibility());
        assertEquals("", editText.getText().toString());
        assertFalse(activity.isFinishing());

        search(activity, "무");
        waitUntil(() -> adapter(listView).getGroupCount() > 0);
        // The cancel menu item also leaves search and empties the adapter.
        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_ID_CANCEL));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSearchResults).getVisibility());
        assertEquals(0, adapter(listView).getGroupCount());

        editText.setText("배추");
        // The clear button empties the field and hides itself.
        activity.findViewById(R.id.buttonTextClear).performClick();
        assertEquals("", editText.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonTextClear).getVisibility());
    }

    @Test
    public void searchWithoutKeywordOrHitsToasts() {
        MainActivity activity = start();
        ExpandableListView listView = activity.findViewById(R.id.listViewSearchResults);

        // An empty keyword is checked without waiting, so its toast comes straight from the click.
        search(activity, "");
        assertEquals(activity.getString(R.string.main_search_keyword_required), ShadowToast.getTextOfLatestToast());

        search(activity, "없는품목");
        // A keyword with no hits toasts only after the answer arrives. The adapter stays empty and
        // the tabs stay shown.
        waitUntil(() -> activity.getString(R.string.main_prdlst_spcies_not_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, adapter(listView).getGroupCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTab).getVisibility());
    }

    /**
     * Selects the tab, waits until a fragment of the type has a view, then returns that fragment.
     */
    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return true;
            return false;
        });
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test
    public void allPrdlstTabListsAgriculturalByNameAndExpands() {
        MainActivity activity = start();
        AllPrdlstFragment fragment = fragment(activity, AllPrdlstFragment.class, 1);
        ExpandableListView listView = fragment.getView().findViewById(R.id.listView);
        waitUntil(() -> adapter(listView).getGroupCount() > 0);
        // Groups are expected sorted by name.
        assertEquals(List.of("무", "배", "배추", "사과"), names(adapter(listView).groups));

        // Tapped again before the species come, the group takes both answers' species once.
        List<Runnable> requests = new ArrayList<>();
        // Tasks are queued in this list instead of running, so both taps happen before either
        // request runs.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        clickGroup(listView, 3);
        clickGroup(listView, 3);
        // Run after both taps, the group is expected expanded with 3 children, not 6.
        requests.forEach(Runnable::run);
        waitUntil(() -> listView.isGroupExpanded(3) && adapter(listView).getChildrenCount(3) == 3);
        assertEquals(List.of("후지", "홍로", "감홍"), names(new ArrayList<>(((Prdlst) adapter(listView).getGroup(3)).spciess)));
    }

    @Test
    public void topHitTabNumbersRows() {
        MainActivity activity = start();
        TopHitSpciesFragment fragment = fragment(activity, TopHitSpciesFragment.class, 2);
        ListView listView = fragment.getView().findViewById(R.id.listView);
        // getCount includes the ad header, hence the subtraction.
        waitUntil(() -> listView.getAdapter().getCount() - listView.getHeaderViewsCount() == 6);
        // The list holds a header wrapper, and the numbered adapter sits inside it.
        MainActivity.SpciesAdapter adapter = (MainActivity.SpciesAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, listView);
            // Rows are numbered from 1, so position 0 shows "1".
            assertEquals(Integer.toString(i + 1), ((TextView) row.findViewById(R.id.textViewIndex)).getText().toString());
        }
        assertEquals("후지", ((TextView) adapter.getView(0, null, listView).findViewById(R.id.textViewTitle)).getText().toString());

        // The ad header sits above the rows, so the first row's list position is past it.
        listView.performItemClick(null, listView.getHeaderViewsCount(), 0);
        assertEquals("060101", ((Spcies) shadowOf(activity).getNextStartedActivity().getParcelableExtra("spcies")).cd);
    }

    @Test
    public void drawerItemsOpenFavouritesAndInvite() {
        MainActivity activity = start();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        NavigationView navMain = activity.findViewById(R.id.navMain);
        int[] items = {R.id.navFavMrkt, R.id.navFavSanji, R.id.navInviteKakao};
        List<Intent> intents = new ArrayList<>();
        for (int item : items) {
            // The drawer is reopened without animation before each item, so every item is chosen
            // from an open drawer.
            drawerLayout.openDrawer(Gravity.START, false);
            waitUntil(() -> drawerLayout.isDrawerOpen(Gravity.START));
            navMain.getMenu().performIdentifierAction(item, 0);
            // Started intents are taken in turn, so the list order follows items.
            intents.add(shadowOf(activity).getNextStartedActivity());
        }
        assertEquals(MarketListActivity.class.getName(), intents.get(0).getComponent().getClassName());
        // Both favourites entries open their list screens with the all_mrkt or all_sanji flag set.
        assertTrue(intents.get(0).getBooleanExtra("all_mrkt", false));
        assertEquals(OkdabSanjiListActivity.class.getName(), intents.get(1).getComponent().getClassName());
        assertTrue(intents.get(1).getBooleanExtra("all_sanji", false));
        // The invite entry is a share intent with the app name as subject.
        assertEquals(Intent.ACTION_SEND, intents.get(2).getAction());
        assertEquals(activity.getString(R.string.app_name), intents.get(2).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void openedSpciesComesFirstInRecentTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 21 saves: 품종0 to 품종20, with 홍로 in place of 품종5. Afterwards 20 rows are expected: 홍로
        // first, then 품종20 down to 품종1. So the list keeps 20, drops the oldest, 품종0, and moves a
        // reopened species to the front instead of adding it twice.
        for (int i = 0; i < 21; i++) {
            // The species opened below is already in the list, the 6th oldest of 21.
            Spcies spcies = new Spcies();
            spcies.cd = i == 5 ? "060102" : "9900" + (10 + i);
            spcies.nm = i == 5 ? "홍로" : "품종" + i;
            WholesaleManager.saveRecentSpcies(activity, spcies);
        }
        ExpandableListView results = activity.findViewById(R.id.listViewSearchResults);
        search(activity, "홍로");
        waitUntil(() -> adapter(results).getGroupCount() > 0);
        results.performItemClick(null, results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // Building PriceInfoActivity from the started intent is what saves the species as recent,
        // now carrying its item name, expected as "사과".
        Robolectric.buildActivity(PriceInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

        // Pausing and resuming is what gets the recent list shown again with the new order.
        controller.pause().resume();
        RecentSpciesFragment fragment = fragment(activity, RecentSpciesFragment.class, 0);
        ListView listView = fragment.getView().findViewById(R.id.listView);
        assertEquals(20, listView.getAdapter().getCount() - listView.getHeaderViewsCount());
        Spcies first = (Spcies) listView.getItemAtPosition(listView.getHeaderViewsCount());
        assertEquals("060102", first.cd);
        assertEquals("홍로", first.nm);
        assertEquals("사과", first.prdlstNm);
        assertEquals("품종20", ((Spcies) listView.getItemAtPosition(listView.getHeaderViewsCount() + 1)).nm);
        assertEquals("품종1", ((Spcies) listView.getItemAtPosition(listView.getHeaderViewsCount() + 19)).nm);
    }

    @Test
    public void shortcutIsRequestedOnce() {
        // Both activities share one preferences file, so the second start finds the flag and sends
        // nothing.
        start();
        start();
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Utility.ACTION_INSTALL_SHORTCUT.equals(intent.getAction())) count++;
        }
        assertEquals(1, count);
        // The file and key are named literally here, so this check fails if S.TAG or
        // S.PREF_KEY_CREATE_SHORTCUT stop matching them.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE).getBoolean("createshortcut", false));
    }
}
