/*
 * Shows a checkable list of Sanji entries loaded from S.URL_MAFRA_V3_AGGR and lets the user narrow
 * it by keyword. The entries are either all of them or those matching the species, date, market,
 * co and kg filters passed in the intent. sanjiList holds everything loaded, filteredSanjiList is
 * what the adapter shows, and selectedSanjiSet holds the ticked entries; the adapter, the sort
 * comparator and the apply action all share that set. Typing starts a background filter that waits
 * 300 ms and keeps its result only if the input is still the same. Apply either saves or clears
 * favourites, or returns the selection to the caller, optionally saving it as favourites after a
 * prompt.
 */
package kr.co.pelsanex.farmingwholesale;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.pelsanex.farmingwholesale.dataobject.Grad;
import kr.co.pelsanex.farmingwholesale.dataobject.Kg;
import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Co;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Market;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Sanji;
import kr.co.pelsanex.utility.HttpPostTask;
import kr.co.pelsanex.utility.UnicodeKorean;

import net.velrotor.java.StringUtil;
import net.velrotor.java.ValueUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OkdabSanjiListActivity extends SuperActivity {
    private static final int MENU_ID_APPLY = 1;
    private static final int MENU_ID_RESET = 2;

    /**
     * Set from the "all_sanji" extra; it changes the title, decides which load runs and decides
     * what apply does.
     */
    private boolean allSanji = false;
    protected Spcies spcies;
    protected String biddate;
    protected List<Market> marketList;
    protected List<Co> coList;
    protected List<Grad> gradList;
    protected List<Kg> kgList;
    /**
     * Holds every loaded entry in natural order; each keyword filter starts from it.
     */
    protected List<Sanji> sanjiList = new ArrayList<>();
    /**
     * The adapter is built over this exact list, so it is changed in place with clear and addAll
     * and must not be reassigned.
     */
    protected List<Sanji> filteredSanjiList = new ArrayList<>();
    /**
     * Insertion-ordered, so the list returned on apply keeps preselected entries first, then
     * entries in the order they were ticked.
     */
    protected Set<Sanji> selectedSanjiSet = new LinkedHashSet<>();

    private EditText editTextKeyword;
    private ImageButton buttonTextClear;
    private ListView listView;

    /**
     * Raw text of the keyword box, written on each edit and read by filter threads to detect that
     * their keyword is stale.
     */
    private String currentKeyword;

    protected SanjiAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sanji_list);

        Intent intent = getIntent();
        allSanji = intent.getBooleanExtra("all_sanji", false);
        spcies = intent.getParcelableExtra("spcies");
        biddate = intent.getStringExtra("aucng_de");

        marketList = intent.getParcelableArrayListExtra("marketList");
        coList = intent.getParcelableArrayListExtra("coList");
        gradList = intent.getParcelableArrayListExtra("gradList");
        kgList = intent.getParcelableArrayListExtra("kgList");

        if (allSanji) {
            setTitle(R.string.main_menu_favorite_sanji);
        }

        // Entries passed in start out ticked even if the server does not return them; such entries
        // stay in the set and go back to the caller on apply.
        List<Sanji> sanjiList = intent.getParcelableArrayListExtra("sanjiList");
        if (ValueUtil.isNotEmpty(sanjiList)) {
            selectedSanjiSet.addAll(sanjiList);
        }

        editTextKeyword = findViewById(R.id.editTextKeyword);
        buttonTextClear = findViewById(R.id.buttonTextClear);
        listView = findViewById(R.id.listView);

        editTextKeyword.addTextChangedListener(editTextKeywordWatcher);
        buttonTextClear.setOnClickListener(buttonTextClearClickListener);

        // Created before either load starts, because both response handlers call
        // notifyDataSetChanged on it.
        adapter = new SanjiAdapter();
        listView.setOnItemClickListener(adapter);
        listView.setAdapter(adapter);

        if (this.allSanji) {
            loadAllSanjiList();
        } else {
            loadSanjiListByCondition();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order values 1 and 2 put reset before apply.
        menu.add(Menu.FIRST, MENU_ID_RESET, 1, R.string.reset).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.FIRST, MENU_ID_APPLY, 2, R.string.apply).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_APPLY:
                // In this mode nothing is returned to the caller. An empty selection removes the
                // stored favourites, otherwise the set is saved through Sanji.saveFavoriteSanjis,
                // and the caller only sees RESULT_OK.
                if (allSanji) {
                    if (ValueUtil.isEmpty(selectedSanjiSet)) {
                        Sanji.removeFavoriteSanjis(mActivity);
                    } else {
                        Sanji.saveFavoriteSanjis(mActivity, selectedSanjiSet);
                    }

                    setResult(RESULT_OK);
                    finish();
                    return true;
                } else {
                    // true means finish now; false means a prompt is showing and its button
                    // handler will finish the activity.
                    if (showSaveFavSanjisConfirmAlert(selectedSanjiSet)) {
                        finishWithSelectedSanjis(selectedSanjiSet);
                    }
                }
                // Falls through to super after finishing or after showing the prompt.
                break;
            case MENU_ID_RESET:
                // Only unticks the entries; the list keeps its current order until the next sort.
                selectedSanjiSet.clear();
                adapter.notifyDataSetChanged();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty set is sent as an intent with no "sanjiList" extra at all.
     */
    private void finishWithSelectedSanjis(Set<Sanji> selectedSanjiSet) {
        Intent intent = new Intent();
        if (selectedSanjiSet.size() > 0) {
            intent.putParcelableArrayListExtra("sanjiList", new ArrayList<>(selectedSanjiSet));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns true when the caller should finish at once, which is for an empty selection or after
     * the user ticked do-not-show-again earlier. Otherwise it shows the prompt and returns false.
     */
    private boolean showSaveFavSanjisConfirmAlert(Set<Sanji> selectedSanjiSet) {
        if (selectedSanjiSet.size() == 0) //0 이면 초기화한다
            return true;

        SharedPreferences preferences = getSharedPreferences("farming_wholesale", MODE_PRIVATE);
        if (preferences.getBoolean("fav_sanjis_alert_do_not_show_again", false)) {
            return true;
        }

        View contentView = getLayoutInflater().inflate(R.layout.view_save_favs_alert, null);
        final CheckBox checkBox = contentView.findViewById(R.id.checkBox);

        // Either button stores the checkbox choice and finishes with the selection; only yes also
        // saves the selection as favourites.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox.isChecked()) {
                    getSharedPreferences("farming_wholesale", MODE_PRIVATE).edit().putBoolean("fav_sanjis_alert_do_not_show_again", true).apply();
                }

                if (which == DialogInterface.BUTTON_POSITIVE) { //yes를 선택한 경우 즐겨찾기 산지를 저장해준다.
                    Sanji.saveFavoriteSanjis(mActivity, selectedSanjiSet);
                }

                finishWithSelectedSanjis(selectedSanjiSet);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.sanji_list_save_fav_sanjis_info);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no, onClickListener);
        builder.show();

        return false;
    }

    /**
     * Sends only target_field, with no filter parameters, so the server aggregates over every
     * sanji code.
     */
    private void loadAllSanjiList() {
        //전체 산지목록을 불러온다.
        Map<String, String> params = new HashMap<>();
        params.put("target_field", "sanjicode");

        HttpPostTask task = new HttpPostTask(mActivity);
        task.urlString = S.URL_MAFRA_V3_AGGR;
        task.params = params;
        task.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask httpPostTask, boolean success, JSONObject json) {
                if (success) {
                    JSONArray items = (JSONArray) json.get("items");
                    List<Sanji> sanjiList = Sanji.parseJsonArray(items);
                    // Sorted into natural order before copying. sanjiList keeps that order, while
                    // sortSanjiList then moves ticked entries to the top of the shown list only.
                    Collections.sort(sanjiList);

                    if (ValueUtil.isNotEmpty(sanjiList)) {
                        // Appends rather than replaces, so both lists are expected to be empty, as
                        // they are for the single load started from onCreate.
                        OkdabSanjiListActivity.this.sanjiList.addAll(sanjiList);
                        OkdabSanjiListActivity.this.filteredSanjiList.addAll(sanjiList);
                        sortSanjiList();
                        adapter.notifyDataSetChanged();
                    } else {
                        // With no entries there is nothing to choose, so the activity closes with
                        // RESULT_OK and no data intent.
                        toast(R.string.main_sanji_not_exists);

                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    // On failure the list stays empty and the activity stays open.
                    toastErrorMessage(json);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each filter goes into the request only when it is present; list filters are sent as the
     * joined codes from NameObject.getJoinedCds.
     */
    protected void loadSanjiListByCondition() {
        //필터링된 산지목록을 불러온다.
        Map<String, String> params = new HashMap<>();
        params.put("target_field", "sanjicode");
        if (spcies != null)
            params.put("scode", spcies.cd);
        if (StringUtil.isNotEmpty(biddate))
            params.put("biddate", biddate);
        if (ValueUtil.isNotEmpty(marketList))
            params.put("marketcodes", NameObject.getJoinedCds(marketList));
        if (ValueUtil.isNotEmpty(coList))
            params.put("cocodes", NameObject.getJoinedCds(coList));
        if (ValueUtil.isNotEmpty(kgList))
            params.put("kgs", NameObject.getJoinedCds(kgList));

        HttpPostTask task = new HttpPostTask(mActivity);
        task.urlString = S.URL_MAFRA_V3_AGGR;
        task.params = params;
        task.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask httpPostTask, boolean success, JSONObject json) {
                if (success) {
                    JSONArray items = (JSONArray) json.get("items");
                    List<Sanji> sanjiList = Sanji.parseJsonArray(items);
                    // Handled the same way as in loadAllSanjiList, except that the natural sort
                    // runs only on a non-empty list.
                    if (ValueUtil.isNotEmpty(sanjiList)) {
                        Collections.sort(sanjiList);
                        OkdabSanjiListActivity.this.sanjiList.addAll(sanjiList);
                        OkdabSanjiListActivity.this.filteredSanjiList.addAll(sanjiList);
                        sortSanjiList();
                        adapter.notifyDataSetChanged();
                    } else {
                        toast(R.string.main_sanji_not_exists);

                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    toastErrorMessage(json);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private TextWatcher editTextKeywordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Stored before filtering, so a filter thread started for older text sees the change
            // and drops its result.
            currentKeyword = s.toString();
            if (s == null || s.length() == 0) {
                buttonTextClear.setVisibility(View.GONE);
            } else {
                buttonTextClear.setVisibility(View.VISIBLE);
            }
            filterSanji(currentKeyword);
        }
    };

    private void filterSanji(String query) {
        // Input that is empty or only whitespace restores the full list at once, without a thread.
        String keyword = StringUtil.isNotEmpty(query) ? query.trim() : "";
        if (StringUtil.isEmpty(keyword)) {
            filteredSanjiList.clear();
            // Copied in natural order, so ticked entries are not moved to the top on this path.
            filteredSanjiList.addAll(sanjiList);
            adapter.notifyDataSetChanged();
        } else {
            // The thread reads a copy, as the load response may still append to the list.
            final List<Sanji> sanjiList = new ArrayList<>(this.sanjiList);
            //쓰레드를 돌려서 해보자.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 300 ms wait acts as a debounce. Typing "a" then "b" quickly starts
                        // two threads, and after the sleep the "a" thread finds the input is "ab"
                        // and does nothing.
                        Thread.sleep(300);
                    } catch (Exception exception) {

                    }

                    // the keyword is trimmed, so compare it with the trimmed latest input
                    if (StringUtil.equals(keyword, currentKeyword != null ? currentKeyword.trim() : null)) {
                        // The keyword is converted with UnicodeKorean.separatedKorean and matched
                        // against each entry's separatedSanjiName.
                        final String separatedKeyword = UnicodeKorean.separatedKorean(keyword);

                        final List<Sanji> newFilteredSanjiList = new ArrayList<>();
                        // If the converted keyword is empty, the result stays empty and the list
                        // shows nothing.
                        if (StringUtil.isNotEmpty(separatedKeyword)) {
                            for (Sanji sanji : sanjiList) {
                                if (StringUtil.isEmpty(sanji.separatedSanjiName))
                                    continue;

                                // The first pass takes names that start with the keyword, and the
                                // second adds names that only contain it, skipping any already
                                // taken. Example: for keyword "ab", names "xab" and "abc" give
                                // ["abc", "xab"] before the sort on the UI thread.
                                if (sanji.separatedSanjiName.startsWith(separatedKeyword)) {
                                    newFilteredSanjiList.add(sanji);
                                }
                            }

                            for (Sanji sanji : sanjiList) {
                                if (StringUtil.isEmpty(sanji.separatedSanjiName))
                                    continue;

                                if (sanji.separatedSanjiName.contains(separatedKeyword) == false)
                                    continue;

                                if (newFilteredSanjiList.contains(sanji) == false) {
                                    newFilteredSanjiList.add(sanji);
                                }
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because the input may have
                                // changed while the list was being built. A stale result is
                                // dropped. Sorted here, where the selection set is changed.
                                if (StringUtil.equals(keyword, currentKeyword != null ? currentKeyword.trim() : null)) {
                                    sortSanjiList(newFilteredSanjiList);
                                    filteredSanjiList.clear();
                                    filteredSanjiList.addAll(newFilteredSanjiList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void sortSanjiList() {
        // Sorts the shown list in place.
        sortSanjiList(filteredSanjiList);
    }

    /**
     * Ticked entries sort before unticked ones, and within each group Sanji's natural order
     * applies. Example: with B ticked, A, B, C becomes B, A, C. The comparator reads
     * selectedSanjiSet, so sorts run on the UI thread, where the set is changed.
     */
    private void sortSanjiList(List<Sanji> sanjiList) {
        Collections.sort(sanjiList, new Comparator<Sanji>() {
            @Override
            public int compare(Sanji o1, Sanji o2) {
                boolean contains1 = selectedSanjiSet.contains(o1);
                boolean contains2 = selectedSanjiSet.contains(o2);

                if (contains1 && contains2 == false) {
                    return -1;
                } else if (contains1 == false && contains2) {
                    return 1;
                } else {
                    return o1.compareTo(o2);
                }
            }
        });
    }

    private View.OnClickListener buttonTextClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Setting null text fires the watcher, which hides this button and restores the full
            // list.
            editTextKeyword.setText(null);
        }
    };

    /**
     * Adapts filteredSanjiList and handles row taps; ticks from the checkbox and from the row both
     * update selectedSanjiSet.
     */
    protected class SanjiAdapter extends ArrayAdapter<Sanji> implements AdapterView.OnItemClickListener {
        public SanjiAdapter() {
            super(mActivity, 0, filteredSanjiList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Sanji sanji = getItem(position);

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.view_title_subtitle, null);
            }

            CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
            TextView textViewSubtitle = convertView.findViewById(R.id.textViewSubtitle);

            checkBox.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked, so binding a recycled row does not fire
            // the previous row's listener and change the set.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedSanjiSet.contains(sanji));
            // The new listener is tied to this position and looks the item up again when it fires.
            checkBox.setOnCheckedChangeListener(getOnCheckedChangeListener(position));

            textViewTitle.setText(sanji.sanjiname);
            textViewSubtitle.setVisibility(View.GONE);

            return convertView;
        }

        private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(final int position) {
            return new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Sanji sanji = getItem(position);
                    if (isChecked) {
                        selectedSanjiSet.add(sanji);
                    } else {
                        selectedSanjiSet.remove(sanji);
                    }

                    // Refreshes the rows without sorting, so a newly ticked entry stays where it
                    // is until the next sort.
                    adapter.notifyDataSetChanged();
                }
            };
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Sanji sanji = getItem(position);
            // Toggles the set and then sets the checkbox to match. setChecked fires the checkbox
            // listener, which repeats the same add or remove without changing the set further and
            // refreshes the list.
            if (selectedSanjiSet.contains(sanji)) {
                selectedSanjiSet.remove(sanji);
            } else {
                selectedSanjiSet.add(sanji);
            }

            CheckBox checkBox = view.findViewById(R.id.checkBox);
            checkBox.setChecked(selectedSanjiSet.contains(sanji));
        }
    }
}
