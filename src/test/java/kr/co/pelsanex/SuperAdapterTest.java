/*
 * Checks that a SuperAdapter with no cap on checked items lets both rows of a two-item list be
 * checked by clicks. getCheckedItems lists them in click order.
 */
package kr.co.pelsanex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuperAdapterTest {
    @Test
    public void withoutACapEveryItemCanBeChecked() {
        Context context = RuntimeEnvironment.getApplication();
        SuperAdapter<String> adapter = new SuperAdapter<>(context, new ArrayList<>(List.of("a", "b")));
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        // Row 1 is clicked before row 0, hence the expected "b", "a".
        adapter.onItemClick(listView, null, 1, 1);
        adapter.onItemClick(listView, null, 0, 0);
        assertEquals(List.of("b", "a"), adapter.getCheckedItems());
    }
}
