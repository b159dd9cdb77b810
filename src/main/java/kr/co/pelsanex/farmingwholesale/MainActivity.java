/*
 * Runs the app's main screen, which has a drawer, a three-tab pager of species lists and a keyword
 * search that swaps the tabs for an expandable result list. A search posts the keyword, fills the
 * shared PrdlstSpciesAdapter with category groups and one species-results group, and switches the
 * visibility of layoutTab and layoutSearchResults. Later work reads that same adapter state: back
 * presses, the options menu (rebuilt through invalidateOptionsMenu) and lazy per-category species
 * loads. clearSearchResults empties it. The drawer opens favourite-market and favourite-sanji
 * lists for a result, or sends an invite through the Promoter created in onCreate.
 */
package kr.co.pelsanex.farmingwholesale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.farmingwholesale.dataobject.Prdlst;
import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Market;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Sanji;
import kr.co.pelsanex.utility.HttpPostTask;
import kr.co.pelsanex.utility.Utility;

import net.velrotor.android.utility.ViewUtil;
import net.velrotor.java.StringUtil;
import net.velrotor.java.ValueUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The activity is its own listener for editor actions, clicks, drawer motion and drawer menu
 * selection, so each handler below tells its sources apart by comparing the view or item id.
 */
public class MainActivity extends AdActivity implements TextView.OnEditorActionListener, View.OnClickListener, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private NavigationView navMain;
    private View layoutMainNavTop;
    private ImageButton buttonCloseMenu;
    private View layoutTab;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private EditText editTextKeyword;
    private ImageButton buttonTextClear;
    private Button buttonSearch;
    private View layoutSearchResults;
    private ExpandableListView listViewSearchResults;
    private TextView textViewNoSearchResults;

    /**
     * Shared by search, clearSearchResults, onBackPressed and backToSpciesTabs. A group count
     * above zero is what makes the back key return to the tabs instead of leaving.
     */
    private final PrdlstSpciesAdapter prdlstSpciesAdapter = new PrdlstSpciesAdapter();

    /**
     * Menu item id, added in onCreateOptionsMenu only while search results are visible.
     */
    public static final int MENU_ID_CANCEL = 1;

    /**
     * Request codes passed to startActivityForResult when the drawer opens the favourite
     * markets/companies list or the favourite sanji list.
     */
    public static final int REQUEST_CODE_FAV_MRKTS_CPRS = 1;
    public static final int REQUEST_CODE_FAV_SANJIS = 2;

    private PrdlstSpciesPagerAdapter pagerAdapter;

    private Promoter promoter;

    @Override
    protected String getAdfitAdUnitId() {
        return getString(R.string.adfit_ad_unit_id_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the flag already holds while the superclass's own onCreate
        // runs.
        isMainActivity = true;

        super.onCreate(savedInstanceState);

        Utility.createShortcut(mActivity, getString(R.string.app_name), R.mipmap.ic_launcher);

        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawerLayout);
        navMain = findViewById(R.id.navMain);
        layoutMainNavTop = navMain.getHeaderView(0).findViewById(R.id.layoutMainNavTop);
        buttonCloseMenu = navMain.getHeaderView(0).findViewById(R.id.buttonCloseMenu);
        layoutTab = findViewById(R.id.layoutTab);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        editTextKeyword = findViewById(R.id.editTextKeyword);
        buttonTextClear = findViewById(R.id.buttonTextClear);
        buttonSearch = findViewById(R.id.buttonSearch);
        layoutSearchResults = findViewById(R.id.layoutSearchResults);
        listViewSearchResults = findViewById(R.id.listViewSearchResults);
        textViewNoSearchResults = findViewById(R.id.textViewNoSearchResults);

        drawerLayout.setDrawerListener(this);
        navMain.setNavigationItemSelectedListener(this);
        buttonCloseMenu.setOnClickListener(this);
        editTextKeyword.setOnEditorActionListener(this);
        editTextKeyword.addTextChangedListener(editTextKeywordWatcher);
        buttonTextClear.setOnClickListener(this);
        buttonSearch.setOnClickListener(this);
        // The adapter needs these two views before the list first asks for its group count,
        // because getGroupCount switches their visibility.
        prdlstSpciesAdapter.listView = listViewSearchResults;
        prdlstSpciesAdapter.textViewNoData = textViewNoSearchResults;
        listViewSearchResults.setAdapter(prdlstSpciesAdapter);
        // Removes the default expand arrow. Category rows draw their own expand/collapse icon in
        // getGroupView.
        listViewSearchResults.setGroupIndicator(null);
        listViewSearchResults.setOnGroupClickListener(prdlstSpciesAdapter);
        listViewSearchResults.setOnChildClickListener(prdlstSpciesAdapter);
        textViewNoSearchResults.setText(R.string.main_recent_spcies_not_exists);

        layoutMainNavTop();

        pagerAdapter = new PrdlstSpciesPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Calling setCurrentItem(0) on a pager already at page 0 does not notify page-change
        // listeners. The posted runnable therefore delivers the first selection by hand once the
        // pager has been laid out.
        viewPager.setCurrentItem(0, false);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.onPageSelected(viewPager.getCurrentItem());
            }
        });

        // metadataCompletion runs after the update/metadata check and builds the ad utility only
        // if none exists yet.
        MetaDataChecker.checkUpdateAndMetadata(mActivity, metadataCompletion);

        // Kept so the drawer's invite item can call sendKakaoInvite on it later.
        promoter = Promoter.checkPromotion(mActivity);

        loadNextAd();
    }

    /**
     * Guarded by the null check, so it creates the ad utility at most once even if the completion
     * runs again.
     */
    private Runnable metadataCompletion = new Runnable() {
        @Override
        public void run() {

            if(adUtility == null) {
                processAdUtility();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Called again after each invalidateOptionsMenu. The home/cancel item therefore shows
        // exactly while the result layout is visible.
        if(layoutSearchResults.getVisibility() == View.VISIBLE) {
            menu.add(Menu.FIRST, MENU_ID_CANCEL, 1, R.string.home).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handles the cancel item itself and still passes it to super, so the base class sees
        // every selection.
        if(item.getItemId() == MENU_ID_CANCEL) {
            backToSpciesTabs();
        }

        return super.onOptionsItemSelected(item);
    }

    private void layoutMainNavTop() {

        // Before Lollipop the nav header gets a 10dp top padding, and its left padding is copied
        // to the right with zero bottom. From Lollipop on the layout's own padding is left
        // untouched.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            int paddingLeft = layoutMainNavTop.getPaddingLeft();

            int paddingTop = (int) ViewUtil.dipToPixels(mActivity, 10.0F);

            layoutMainNavTop.setPadding(paddingLeft, paddingTop, paddingLeft, 0);
        }
    }

    @Override
    public void onBackPressed() {

        // A non-empty adapter means results are showing, so back returns to the tabs. With no
        // groups it behaves as a normal back.
        if(prdlstSpciesAdapter.getGroupCount() > 0) {
            backToSpciesTabs();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the tabs, hides the results and clears them along with the typed keyword, then
     * rebuilds the menu so the cancel item disappears.
     */
    private void backToSpciesTabs() {

        layoutTab.setVisibility(View.VISIBLE);
        layoutSearchResults.setVisibility(View.GONE);
        clearSearchResults(true);
        listViewSearchResults.setSelectionAfterHeaderView();
        listViewSearchResults.expandGroup(0, true);
        invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {

        if(v == buttonMainMenu) {
            drawerLayout.openDrawer(navMain);
        } else if(v == buttonCloseMenu) {
            drawerLayout.closeDrawers();
        } else if(v == buttonSearch) {
            // The search button and the keyboard's search action both send the current text to
            // search.
            search(editTextKeyword.getText().toString());
        } else if(v == buttonTextClear) {
            editTextKeyword.setText(null);
        }
    }

    /**
     * Posts the keyword to the mid-class search URL. On success it rebuilds the adapter from two
     * arrays: matching categories (prdlst_items) and matching species (spcies_items). An empty
     * keyword stops with a toast before any request is made.
     */
    private void search(final String keyword) {

        if(StringUtil.isEmpty(keyword)) {
            toast(R.string.main_search_keyword_required);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);

        HttpPostTask task = new HttpPostTask(mActivity);
        task.urlString = S.URL_MAFRA_V3_SEARCH_MCLASS;
        // Marked not cancelable, so the task's progress cannot be dismissed while the search runs.
        task.cancelable = false;
        task.params = params;
        task.onResponseListener = new HttpPostTask.OnResponseListener() {
            @Override
            public void onResponse(HttpPostTask httpPostTask, boolean success, JSONObject json) {

                if(success == false) {
                    toastErrorMessage(json);
                    return;
                }

                // Both keys are read without a null check, so a successful response is expected to
                // carry both arrays, even when they are empty.
                JSONArray prdlstItems = (JSONArray) json.get("prdlst_items");
                JSONArray spciesItems = (JSONArray) json.get("spcies_items");

                // When both arrays are empty, the tabs and any previous results are left as they
                // were and only a toast is shown.
                if(prdlstItems.size() == 0 && spciesItems.size() == 0) {
                    toast(R.string.main_prdlst_spcies_not_exists);
                    return;
                }

                layoutTab.setVisibility(View.GONE);
                layoutSearchResults.setVisibility(View.VISIBLE);
                // Clears the old results but keeps the keyword, so the user can still see and edit
                // what they searched.
                clearSearchResults(false);

                List<Prdlst> prdlst = Prdlst.parseJsonArray(prdlstItems);
                // Each list is ordered relative to the keyword before it goes into the adapter.
                NameObject.sort(prdlst, keyword);
                prdlstSpciesAdapter.prdlstItems.addAll(prdlst);

                List<Spcies> spcies = Spcies.parseJsonArray(spciesItems);
                NameObject.sort(spcies, keyword);
                prdlstSpciesAdapter.spciesItems.addAll(spcies);

                // Group layout example: 2 categories and 3 species give groups = [dummy title, p1,
                // p2, species list]. The dummy is inserted at index 0 only after the categories
                // are added, and the species list becomes a single trailing group.
                if(prdlstSpciesAdapter.prdlstItems.size() > 0) {
                    prdlstSpciesAdapter.groups.addAll(prdlstSpciesAdapter.prdlstItems);
                    prdlstSpciesAdapter.groups.add(0, Prdlst.getDummyTitlePrdlst(mActivity));
                }

                if(prdlstSpciesAdapter.spciesItems.size() > 0) {
                    prdlstSpciesAdapter.groups.add(prdlstSpciesAdapter.spciesItems);
                }

                prdlstSpciesAdapter.notifyDataSetChanged();

                listViewSearchResults.setSelectionAfterHeaderView();

                // With the example above, indices 0 to 2 (dummy and categories) are collapsed and
                // index 3 (species list) is expanded. Category species load only when a category
                // is tapped.
                int i = 0;
                for(Object group : prdlstSpciesAdapter.groups) {

                    if(group instanceof Prdlst) {
                        listViewSearchResults.collapseGroup(i);
                    } else if(group instanceof List) {
                        listViewSearchResults.expandGroup(i);
                    }

                    i++;
                }

                if(prdlstSpciesAdapter.groups.size() == 0) {
                    toast(R.string.main_prdlst_spcies_not_exists);
                } else {
                    // The keyboard is hidden only when there is something to show, so the user can
                    // retype otherwise.
                    ViewUtil.hideKeyboard(mActivity);
                }

                invalidateOptionsMenu();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Collapses every group while the old positions are still valid, then empties all three lists.
     * Expanded state is tracked by position, so clearing first would let stale expansions attach
     * to the next results.
     */
    private void clearSearchResults(boolean clearKeyword) {

        int totalCount = prdlstSpciesAdapter.getGroupCount();
        for(int i = 0; i < totalCount; i ++) {
            listViewSearchResults.collapseGroup(i);
        }

        if(clearKeyword) {
            editTextKeyword.setText(null);
        }

        prdlstSpciesAdapter.groups.clear();
        prdlstSpciesAdapter.prdlstItems.clear();
        prdlstSpciesAdapter.spciesItems.clear();
        prdlstSpciesAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Returning false lets the editor's default handling of the action still run after the
        // search starts.
        if(v == editTextKeyword && actionId == EditorInfo.IME_ACTION_SEARCH) {
            search(editTextKeyword.getText().toString());
        }

        return false;
    }

    /**
     * Shows the clear button only while the keyword field has text. The two empty callbacks are
     * required by the interface.
     */
    TextWatcher editTextKeywordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if(s == null || s.length() == 0) {
                buttonTextClear.setVisibility(View.GONE);
            } else {
                buttonTextClear.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        // Hides the keyboard as soon as the drawer starts moving, in either direction.
        ViewUtil.hideKeyboard(mActivity);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {}

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {}

    @Override
    public void onDrawerStateChanged(int newState) {}

    /**
     * Supplies the three tabs: recent species, all categories and top-hit species. Titles come
     * from each fragment class's static title resource.
     */
    public class PrdlstSpciesPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private RecentSpciesFragment recentSpciesFragment;
        private AllPrdlstFragment allPrdlstFragment;
        private TopHitSpciesFragment topSpciesFragment;

        public PrdlstSpciesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Positions outside 0 to 2 give a null title. getCount keeps the pager from asking for
            // them.
            CharSequence title = null;

            switch (position) {
                case 0:
                    title = getString(RecentSpciesFragment.getTitleResId());
                    break;
                case 1:
                    title = getString(AllPrdlstFragment.getTitleResId());
                    break;
                case 2:
                    title = getString(TopHitSpciesFragment.getTitleResId());
                    break;
            }

            return title;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {
                case 0:
                    // Each fragment is created once and cached here. FragmentPagerAdapter calls
                    // getItem only when its fragment manager does not already hold the page.
                    if (recentSpciesFragment == null) {
                        recentSpciesFragment = new RecentSpciesFragment();
                    }
                    fragment = recentSpciesFragment;
                    break;
                case 1:
                    if (allPrdlstFragment == null) {
                        allPrdlstFragment = new AllPrdlstFragment();
                    }
                    fragment = allPrdlstFragment;
                    break;
                case 2:
                    if (topSpciesFragment == null) {
                        topSpciesFragment = new TopHitSpciesFragment();
                    }
                    fragment = topSpciesFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getPageTitle and getItem.
            return 3;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        /**
         * Empty, though onCreate registers it as a listener and also calls it directly for the
         * first page.
         */
        @Override
        public void onPageSelected(int position) {}
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Opens the market list for all markets, passing the saved favourite markets and companies
        // as parcelable lists. Either extra is left out when its list is empty or absent.
        if(item.getItemId() == R.id.navFavMrkt) {

            Intent intent = new Intent(mActivity, MarketListActivity.class);
            intent.putExtra("all_mrkt", true);

            // The raw Map holds two lists under market_items and co_items. Each is copied into an
            // ArrayList<Parcelable> because putParcelableArrayListExtra needs that type.
            Map favMrktsCos = Market.getFavoriteMarketsCos(mActivity);

            List markets = (List) favMrktsCos.get("market_items");

            List cos = (List) favMrktsCos.get("co_items");

            if(ValueUtil.isNotEmpty(markets)) {
                intent.putParcelableArrayListExtra("marketList", new ArrayList<Parcelable>(markets));
            }

            if(ValueUtil.isNotEmpty(cos)) {
                intent.putParcelableArrayListExtra("coList", new ArrayList<Parcelable>(cos));
            }

            startActivityForResult(intent, REQUEST_CODE_FAV_MRKTS_CPRS);

        } else if(item.getItemId() == R.id.navFavSanji) {

            Intent intent = new Intent(mActivity, OkdabSanjiListActivity.class);
            intent.putExtra("all_sanji", true);

            // The favourite sanji go the same way: an all_sanji flag, and a list extra only when
            // some exist.
            List<Sanji> sanjis = Sanji.getFavoriteSanjis(mActivity);

            if(ValueUtil.isNotEmpty(sanjis)) {
                intent.putParcelableArrayListExtra("sanjiList", new ArrayList<Parcelable>(sanjis));
            }

            startActivityForResult(intent, REQUEST_CODE_FAV_SANJIS);

        } else if(item.getItemId() == R.id.navInviteKakao) {

            promoter.sendKakaoInvite();

        }

        // The drawer is closed after any item, including ids handled by no branch. Returning true
        // marks the item as selected.
        drawerLayout.closeDrawers();

        return true;
    }

    /**
     * Expandable list of search results. Each group is a category (Prdlst) whose children are its
     * species, or the species-results list whose children are its elements. It is also its own
     * click listener for groups and children.
     */
    public static class PrdlstSpciesAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

        public ExpandableListView listView;
        public TextView textViewNoData;

        /**
         * groups holds Prdlst objects (the first may be the dummy title) and at most one List, the
         * species results. prdlstItems and spciesItems keep the parsed arrays that search copies
         * into groups.
         */
        public final List<Object> groups = new ArrayList<>();
        public final List<Prdlst> prdlstItems = new ArrayList<>();
        public final List<Spcies> spciesItems = new ArrayList<>();

        @Override
        public int getGroupCount() {

            // With no groups but some species, the species list alone counts as one group.
            // getGroup, getChildrenCount and getChild follow the same fallback.
            int groupCount = groups.size();

            if(groupCount == 0) {
                if(spciesItems.size() > 0) {
                    groupCount = 1;
                }
            }

            // Reporting the count also switches between the list and the empty-data text, so the
            // views follow every data change the list notices.
            if(groupCount == 0) {
                listView.setVisibility(View.GONE);
                textViewNoData.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                textViewNoData.setVisibility(View.GONE);
            }

            return groupCount;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            if(groups.size() > 0) {

                Object group = groups.get(groupPosition);

                if (group instanceof Prdlst) {

                    Prdlst prdlst = (Prdlst) group;

                    // A category whose species set has not been created reports no children
                    // instead of failing.
                    if (prdlst.spciess != null) {
                        return prdlst.spciess.size();
                    }
                } else if (group instanceof List) {
                    return ((List) group).size();
                }

            } else if(spciesItems.size() > 0) {

                return spciesItems.size();

            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {

            if(groups.size() > 0) {

                return groups.get(groupPosition);

            } else if(spciesItems.size() > 0) {

                return spciesItems;
            }

            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            if(groups.size() > 0) {

                Object group = getGroup(groupPosition);

                if (group instanceof Prdlst) {

                    Prdlst prdlst = (Prdlst) group;

                    // The species collection is indexed by turning it into an array, with a bounds
                    // check that returns null for positions past its end.
                    if (prdlst.spciess != null && childPosition < prdlst.spciess.size()) {
                        return prdlst.spciess.toArray()[childPosition];
                    }

                } else if (group instanceof List) {

                    return ((List) group).get(childPosition);
                }

            } else if(spciesItems.size() > 0) {

                return spciesItems.get(childPosition);
            }

            return null;
        }

        /**
         * Both ids are a constant 0, and hasStableIds is false, so the list does not rely on ids
         * to keep expanded or selected rows across changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // The root view's id tells which layout a recycled view came from: view_group for
            // headers, view_title_subtitle for rows. If the condition below holds, the recycled
            // view is dropped and a fresh one inflated.
            Object item = getGroup(groupPosition);

            int tag = 0;
            if(convertView != null) {
                tag = convertView.getId();
            }

            if(item instanceof Prdlst) {

                if((item == Prdlst.getDummyTitlePrdlst(getActivity()) && tag != R.id.viewGroup) || tag != R.id.viewTitleSubtitle) {
                    convertView = null;
                }

                if (convertView == null) {
                    // The dummy header is matched by identity, so this depends on
                    // getDummyTitlePrdlst returning the same object that search put into groups.
                    if (item == Prdlst.getDummyTitlePrdlst(getActivity())) {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.view_group, null);
                    } else {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.view_title_subtitle, null);
                    }
                }

                TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
                TextView textViewSubtitle = convertView.findViewById(R.id.textViewSubtitle);
                TextView textViewSubValue = convertView.findViewById(R.id.textViewSubValue);
                ImageView imageViewAccesory = convertView.findViewById(R.id.imageViewAccesory);

                Prdlst prdlst = (Prdlst) item;

                textViewTitle.setText(prdlst.nm);

                // The header layout may lack the subtitle, count and icon views, so each is
                // null-checked before use.
                if(textViewSubtitle != null) {
                    textViewSubtitle.setVisibility(View.VISIBLE);
                    textViewSubtitle.setText(prdlst.lClassName);
                }

                if(textViewSubValue != null) {
                    // For example, a category with 12 species shows "(12)" next to its name.
                    textViewSubValue.setText("(" + prdlst.spciesCount + ")");
                }

                if (imageViewAccesory != null) {

                    // The icon follows the list's current expanded state for this position.
                    // Expanding or collapsing a group redraws the row, which updates it.
                    if(listView.isGroupExpanded(groupPosition) == true) {
                        imageViewAccesory.setImageResource(R.drawable.ic_expand_less_black_24dp);
                    } else {
                        imageViewAccesory.setImageResource(R.drawable.ic_expand_more_black_24dp);
                    }
                }

            } else if(item instanceof List) {

                if(tag != R.id.viewGroup) {
                    convertView = null;
                }

                // In the species-only fallback the group row is replaced by a blank view, so the
                // species show without a header.
                if(groups.size() == 0 && item == spciesItems) {
                    return new View(getActivity());
                }

                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.view_group, null);
                }

                TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
                textViewTitle.setText(R.string.main_spcies_search_results);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            Object child = getChild(groupPosition, childPosition);
            // Only species children get a row. Anything else returns the recycled view unchanged.
            if(child instanceof Spcies) {

                convertView = SpciesAdapter.getSpciesItemView((Spcies) child, convertView, getActivity());

                int paddingTop = convertView.getPaddingTop();

                // Children are indented 30dp from the left, and right and bottom padding are set
                // equal to the top padding.
                convertView.setPadding((int) ViewUtil.dipToPixels(getActivity(), 30.0F), paddingTop, paddingTop, paddingTop);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

            // A category whose species are already loaded is toggled here and the click is
            // consumed. An unloaded one starts loadSpcies, and returning false lets the list's own
            // click handling run.
            Object group = getGroup(groupPosition);

            if(group instanceof Prdlst) {

                final Prdlst prdlst = (Prdlst) group;

                if(prdlst.spciessLoaded == true) {

                    if(listView.isGroupExpanded(groupPosition)) {
                        listView.collapseGroup(groupPosition);
                    } else {
                        listView.expandGroup(groupPosition, true);
                    }

                    return true;
                }

                loadSpcies(prdlst);
                return false;

            } else if(group instanceof List) {

                // The species-results group is always expanded and the click is consumed, so
                // tapping its header never collapses it.
                parent.expandGroup(groupPosition, true);
            }

            return true;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            // The child is cast to Spcies without a check, so every child reachable here must be a
            // species.
            SpciesAdapter.startSpciesActivity((Spcies) getChild(groupPosition, childPosition), getActivity());

            return true;
        }

        /**
         * The list view's context is taken to be the hosting SuperActivity. It backs layout
         * inflation, dp conversion and toasts across this adapter.
         */
        public SuperActivity getActivity() {
            return (SuperActivity) listView.getContext();
        }

        /**
         * Fetches a category's species from the small-class search URL and adds them to that
         * category's group. Null categories and empty codes are ignored before any request.
         */
        private void loadSpcies(final Prdlst prdlst) {

            if(prdlst == null) {
                return;
            }

            if(StringUtil.isEmpty(prdlst.cd)) {
                return;
            }

            Map<String, String> params = new HashMap<>();
            params.put("prdlst_cd", prdlst.cd);

            HttpPostTask task = new HttpPostTask(getActivity());
            task.urlString = S.URL_MAFRA_V3_SEARCH_SCLASS;
            task.params = params;
            task.onResponseListener = new HttpPostTask.OnResponseListener() {
                @Override
                public void onResponse(HttpPostTask httpPostTask, boolean success, JSONObject json) {

                    if(success == false) {
                        getActivity().toastErrorMessage(json);
                        return;
                    }

                    JSONArray spciesItems = (JSONArray) json.get("spcies_items");

                    List<Spcies> spcies = Spcies.parseJsonArray(spciesItems);
                    // Loaded species are sorted by code, unlike search results, which are ordered
                    // against the keyword.
                    Collections.sort(spcies, NameObject.cdComparator);

                    // The group position is looked up when the response arrives, not when the
                    // request starts, because groups may have been cleared or rebuilt meanwhile. A
                    // category no longer present is dropped.
                    int groupPosition = groups.indexOf(prdlst);

                    if(groupPosition < 0) {
                        return;
                    }

                    // An empty answer only shows a toast and leaves spciessLoaded false, so the
                    // next tap on that category asks again.
                    if(spcies.size() > 0) {

                        prdlst.spciess.addAll(spcies);
                        prdlst.spciessLoaded = true;
                        notifyDataSetChanged();
                        listView.expandGroup(groupPosition, true);

                    } else {
                        getActivity().toast(R.string.main_spcies_not_exists);
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Flat species list used by the tab fragments. Its row building and activity launch are
     * static, so PrdlstSpciesAdapter reuses them for its child rows.
     */
    public static class SpciesAdapter extends ArrayAdapter<Spcies> implements AdapterView.OnItemClickListener {

        public ListView listView;
        public TextView textViewNoData;

        public boolean showIndex;

        public SpciesAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {

            // As in PrdlstSpciesAdapter, the count also switches between the list and the
            // empty-data text, so listView and textViewNoData must be set before the adapter is
            // attached.
            int totalCount = super.getCount();

            if(totalCount == 0) {
                listView.setVisibility(View.GONE);
                textViewNoData.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                textViewNoData.setVisibility(View.GONE);
            }

            return totalCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            convertView = getSpciesItemView(getItem(position), convertView, (Activity) getContext());

            // When enabled, rows show a 1-based rank, so position 0 reads "1".
            if(showIndex == true) {
                TextView textViewIndex = convertView.findViewById(R.id.textViewIndex);
                textViewIndex.setVisibility(View.VISIBLE);
                textViewIndex.setText(Integer.toString(position + 1));
            }

            return convertView;
        }

        /**
         * Inflates view_title_subtitle when there is no view to reuse. A recycled view must come
         * from that layout, because the title, subtitle, sub-value and accessory views are used
         * without null checks.
         */
        public static View getSpciesItemView(Spcies spcies, View convertView, Activity activity) {
            
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.view_title_subtitle, null);
            }

            int paddingTop = convertView.getPaddingTop();
            int paddingLeft = convertView.getPaddingLeft();

            // Keeps the left padding and sets right and bottom to the top padding. This resets the
            // 30dp indent that getChildView adds only to the left side.
            convertView.setPadding(paddingLeft, paddingTop, paddingTop, paddingTop);

            TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
            TextView textViewSubtitle = convertView.findViewById(R.id.textViewSubtitle);
            TextView textViewSubValue = convertView.findViewById(R.id.textViewSubValue);
            ImageView imageViewAccesory = convertView.findViewById(R.id.imageViewAccesory);

            textViewTitle.setText(spcies.nm);
            textViewSubtitle.setText(spcies.prdlstNm);
            textViewSubtitle.setVisibility(View.VISIBLE);
            // The sub-value is cleared because a recycled row may still show a category's species
            // count.
            textViewSubValue.setText(null);
            imageViewAccesory.setImageResource(R.drawable.ic_chevron_right_black_24dp);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // List positions include header views, so the header count is subtracted. With one
            // header, tapping position 3 opens item 2.
            startSpciesActivity(getItem(position -  ((ListView) parent).getHeaderViewsCount()), getContext());
        }

        /**
         * Opens the price screen for the given species, passed as an intent extra under "spcies".
         */
        public static void startSpciesActivity(Spcies spcies, Context context) {

            Intent intent = new Intent(context, PriceInfoActivity.class);
            intent.putExtra("spcies", spcies);
            context.startActivity(intent);
        }
    }


}
