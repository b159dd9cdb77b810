package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import kr.co.pelsanex.farmingwholesale.dataobject.Prdlst;
import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);

        assertEquals(3, tabLayout.getTabCount());
        assertEquals(activity.getString(R.string.main_recent_spcies), tabLayout.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.main_all_prdlst), tabLayout.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.main_top_spcies), tabLayout.getTabAt(2).getText());
    }

    @Test
    public void productsAndTopHitsTabsFillFromTheServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);

        tabLayout.getTabAt(1).select();
        waitUntil(() -> tabList(activity, AllPrdlstFragment.class).getAdapter().getCount() > 0);
        ExpandableListView products = (ExpandableListView) tabList(activity, AllPrdlstFragment.class);
        Prdlst first = (Prdlst) products.getExpandableListAdapter().getGroup(0);
        assertEquals("무", first.nm);
        assertEquals("근채류", first.lClassName);

        tabLayout.getTabAt(2).select();
        waitUntil(() -> tabList(activity, TopHitSpciesFragment.class).getAdapter().getCount() > 1);
        ListAdapter topHits = tabList(activity, TopHitSpciesFragment.class).getAdapter();
        // the ad header comes first; the most traded species of the data set follows
        assertEquals("후지", ((Spcies) topHits.getItem(1)).nm);
    }

    static ListView tabList(MainActivity activity, Class<?> fragmentClass) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError(fragmentClass.getSimpleName() + " has no view");
    }
}
