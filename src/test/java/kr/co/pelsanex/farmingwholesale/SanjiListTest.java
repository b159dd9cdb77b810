/*
 * Robolectric tests drive the sanji list activity through its intent, adapter rows, keyword box
 * and options menu, then check the result intent, the toast and the stored favourites. Each test
 * builds the activity from an intent and waits for the adapter to reach an expected row count.
 * Rows are read by asking the adapter for fresh views, so titles and checkbox states come from the
 * adapter itself. Apply either finishes at once or first shows a save-favourites dialog, whose
 * answer and do-not-show-again box decide what gets stored. A last case checks how
 * UnicodeKorean.separatedKorean splits syllables into jamo.
 */
package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Sanji;
import kr.co.pelsanex.utility.UnicodeKorean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SanjiListTest extends AppTest {
    /**
     * Menu item ids passed through RoboMenuItem to onOptionsItemSelected; the tests treat 1 as
     * apply and 2 as reset, so they only work while these match the activity's own menu ids.
     */
    private static final int APPLY = 1, RESET = 2;

    /** The intent as PriceFragment.startSanjiActivity builds it for 후지 with 경북 영주시 picked. */
    private static Intent fromPriceFragment() {
        Spcies spcies = new Spcies();
        spcies.cd = "060101";
        spcies.nm = "후지";
        // The single picked entry travels as a parcelable list under "sanjiList"; the first test
        // shows the activity lists it first and already checked.
        Sanji sanji = new Sanji("47210");
        sanji.sanjiname = "경북 영주시";
        return new Intent(RuntimeEnvironment.getApplication(), OkdabSanjiListActivity.class)
                .putExtra("spcies", spcies)
                .putParcelableArrayListExtra("sanjiList", new ArrayList<>(Arrays.asList(sanji)));
    }

    private static OkdabSanjiListActivity open(Intent intent, int count) {
        // setup() runs create, start and resume, but the rows are not yet all there, so the count
        // is waited for rather than read once.
        OkdabSanjiListActivity activity = Robolectric.buildActivity(OkdabSanjiListActivity.class, intent).setup().get();
        waitUntil(() -> activity.adapter.getCount() == count);
        return activity;
    }

    private static View row(OkdabSanjiListActivity activity, int position) {
        // A null convertView asks the adapter for a fresh row, so the returned view shows its
        // current state, and clicks on that view reach the adapter's own listeners.
        return activity.adapter.getView(position, null, activity.findViewById(R.id.listView));
    }

    private static List<String> titles(OkdabSanjiListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getCount(); i++)
            titles.add(((TextView) row(activity, i).findViewById(R.id.textViewTitle)).getText().toString());
        return titles;
    }

    private static CheckBox box(OkdabSanjiListActivity activity, int position) {
        return row(activity, position).findViewById(R.id.checkBox);
    }

    private static List<String> names(List<Sanji> list) {
        List<String> names = new ArrayList<>();
        // A null list, as getFavoriteSanjis gives when nothing is stored, becomes an empty name
        // list instead of failing.
        if (list != null) for (Sanji sanji : list) names.add(sanji.sanjiname);
        return names;
    }

    private static void type(OkdabSanjiListActivity activity, String text, String... expected) {
        ((EditText) activity.findViewById(R.id.editTextKeyword)).setText(text);
        // Filtering follows the text change, so the titles are waited on until they equal the
        // expected rows in order; passing no names waits for an empty list.
        waitUntil(() -> titles(activity).equals(Arrays.asList(expected)));
    }

    private static AlertDialog saveFavsDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is the most recently created dialog, so this asserts that apply really
        // opened a visible AlertDialog.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void listsPickedFirstFiltersAsYouTypeAndReturnsSelection() {
        OkdabSanjiListActivity activity = open(fromPriceFragment(), 3);
        // The picked 경북 영주시 comes first, then the other two rows.
        assertEquals(Arrays.asList("경북 영주시", "경북 안동시", "충북 충주시"), titles(activity));
        assertTrue(box(activity, 0).isChecked());

        // "안도" is on the way to "안동"; "영" is found inside "경북 영주시"
        type(activity, "안도", "경북 안동시");
        // Row 0 of the filtered list is 경북 안동시, so this checks it while the filter is on, and the
        // check has to survive clearing the filter.
        box(activity, 0).performClick();
        type(activity, "영", "경북 영주시");
        activity.findViewById(R.id.buttonTextClear).performClick();
        assertEquals(3, activity.adapter.getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        // The negative answer returns the selection without storing favourites, as the null lookup
        // below shows.
        MarketListTest.press(saveFavsDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only checked rows come back, in list order with the picked entry first.
        assertEquals(Arrays.asList("경북 영주시", "경북 안동시"),
                names(shadowOf(activity).getResultIntent().getParcelableArrayListExtra("sanjiList")));
        assertNull(Sanji.getFavoriteSanjis(activity));
    }

    @Test
    public void resetClearsSelectionAndApplyReturnsNothing() {
        OkdabSanjiListActivity activity = open(fromPriceFragment(), 3);
        activity.onOptionsItemSelected(new RoboMenuItem(RESET));
        // Reset unchecks every row, the picked one included.
        for (int i = 0; i < 3; i++) assertTrue(!box(activity, i).isChecked());

        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        assertTrue(activity.isFinishing());
        // With nothing checked the result intent carries no extras at all rather than an empty
        // list.
        assertNull(shadowOf(activity).getResultIntent().getExtras());
    }

    @Test
    public void closesWhenNoOriginTraded() {
        Intent intent = fromPriceFragment();
        ((Spcies) intent.getParcelableExtra("spcies")).cd = "060103"; // 감홍 has no rows
        OkdabSanjiListActivity activity = Robolectric.buildActivity(OkdabSanjiListActivity.class, intent).setup().get();
        // With no rows for that code the activity finishes by itself, toasting
        // main_sanji_not_exists and still returning RESULT_OK.
        waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.main_sanji_not_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void yesSavesFavouritesAndDoNotShowAgainIsRemembered() {
        OkdabSanjiListActivity activity = open(fromPriceFragment(), 3);
        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        AlertDialog dialog = saveFavsDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).performClick();
        MarketListTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("경북 영주시"), names(Sanji.getFavoriteSanjis(activity)));

        OkdabSanjiListActivity again = open(fromPriceFragment(), 3);
        Dialog before = ShadowDialog.getLatestDialog();
        again.onOptionsItemSelected(new RoboMenuItem(APPLY));
        // assertSame shows no new dialog was created on the second apply; the selection goes
        // straight back in the result.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
        assertEquals(Arrays.asList("경북 영주시"),
                names(shadowOf(again).getResultIntent().getParcelableArrayListExtra("sanjiList")));
    }

    @Test
    public void fromDrawerSavesFavouritesOrRemovesThemWhenNothingIsChecked() {
        // all_sanji with no spcies lists seven rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OkdabSanjiListActivity.class).putExtra("all_sanji", true);
        OkdabSanjiListActivity activity = open(intent, 7);
        assertEquals("제주 제주시", titles(activity).get(5));
        box(activity, 5).performClick();
        // In this mode apply stores the checked rows as favourites directly, with no dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(APPLY));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("제주 제주시"), names(Sanji.getFavoriteSanjis(activity)));

        // opened again as MainActivity does, the favourite comes first; unchecking it removes it
        OkdabSanjiListActivity again = open(new Intent(intent).putParcelableArrayListExtra("sanjiList",
                new ArrayList<>(Sanji.getFavoriteSanjis(activity))), 7);
        assertEquals("제주 제주시", titles(again).get(0));
        assertTrue(box(again, 0).isChecked());
        box(again, 0).performClick();
        again.onOptionsItemSelected(new RoboMenuItem(APPLY));
        assertTrue(again.isFinishing());
        // Unchecking the only favourite and applying removes the stored favourites, so the lookup
        // returns null.
        assertNull(Sanji.getFavoriteSanjis(again));
    }

    @Test
    public void separatedKoreanSplitsSyllablesAndKeepsOtherCharacters() {
        // with and without a final consonant, the first and last syllables, jamo and others kept
        assertEquals("ㄱㅕㅇㅂㅜㄱ ㅇㅏㄴㄷㅗㅇㅅㅣ", UnicodeKorean.separatedKorean("경북 안동시"));
        // A syllable with a final consonant gives three jamo (각 → ㄱㅏㄱ) and one without gives two;
        // 가 and 힣 are the two ends of the syllable block, while digits, the dot, latin letters and
        // an already separate jamo pass through unchanged.
        assertEquals("ㄱㅏㅎㅣㅎㄱㅏㄱ2.5kgㅇ", UnicodeKorean.separatedKorean("가힣각2.5kgㅇ"));
    }
}
