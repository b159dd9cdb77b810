/*
 * Checks that MainActivity starts with three tabs whose titles come, in order, from the
 * main_recent_spcies, main_all_prdlst and main_top_spcies strings. It also checks that the default
 * FirebaseApp exists by then.
 */
package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);

        // Other tests reach the recent, all-items and top-hit fragments by selecting tabs 0, 1 and
        // 2.
        assertEquals(3, tabLayout.getTabCount());
        assertEquals(activity.getString(R.string.main_recent_spcies), tabLayout.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.main_all_prdlst), tabLayout.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.main_top_spcies), tabLayout.getTabAt(2).getText());
        // The application initialised the default FirebaseApp from its settings resource.
        assertEquals(FirebaseApp.DEFAULT_APP_NAME, FirebaseApp.getInstance().getName());
    }
}
