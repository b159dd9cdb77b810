/*
 * Lets the user pick wholesale markets and the companies (Co) under them from a two-level
 * expandable list, then either returns that selection to the caller or stores it as favorites.
 * onCreate reads the filter extras and any earlier selection (or the stored favorites when
 * all_mrkt is set) into selectedMarketSet and selectedCoSet, then starts a chained request: market
 * codes first, then company codes with the same filters. When both have arrived, the companies are
 * merged into the markets, selected entries are moved to the top, and the list is redrawn. The
 * adapter and all checkbox listeners read and change marketList and the two selection sets
 * directly, so those three fields are the shared state of the screen.
 */
package kr.co.pelsanex.farmingwholesale;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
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

import net.velrotor.android.utility.ViewUtil;
import net.velrotor.java.StringUtil;
import net.velrotor.java.ValueUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MarketListActivity
		extends SuperActivity
{

	private static final int MENU_ID_APPLY = 1;
	private static final int MENU_ID_RESET = 2;

	private ExpandableListView listView;
	/**
	 * Serves both as the list's data adapter and as its group/child click listener; it reads the
	 * outer activity's fields rather than holding its own data.
	 */
	protected MarketListAdapter adapter = new MarketListAdapter();

	/**
	 * True puts the screen in favorites mode: the server query carries no filters, and Apply
	 * writes favorites instead of returning a result.
	 */
	private boolean allMarket = false;
	protected Spcies spcies;
	protected String biddate;
	protected List<Grad> gradList;
	protected List<Sanji> sanjiList;
	protected List<Kg> kgList;
	/**
	 * The group rows in display order; filled only from the server response, not from the intent.
	 */
	protected List<Market> marketList = new ArrayList<>();

	/**
	 * LinkedHashSet keeps selection order, which sortMarketCoList uses to decide the order of
	 * selected rows at the top of the list.
	 */
	protected Set<Market> selectedMarketSet = new LinkedHashSet<>();
	protected Set<Co> selectedCoSet = new LinkedHashSet<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mrkt_list);

		Intent intent = getIntent();

		allMarket = intent.getBooleanExtra("all_mrkt", false);
		spcies = intent.getParcelableExtra("spcies");
		biddate = intent.getStringExtra("aucng_de");
		gradList = intent.getParcelableArrayListExtra("gradList");
		sanjiList = intent.getParcelableArrayListExtra("sanjiList");
		kgList = intent.getParcelableArrayListExtra("kgList");
		// This local shadows the marketList field and is only used to seed the selection sets
		// below; the displayed list comes from the server.
		List<Market> marketList = intent.getParcelableArrayListExtra("marketList");
		List<Co> coList = intent.getParcelableArrayListExtra("coList");

		if(allMarket) {
			setTitle(R.string.main_menu_favorite_mrkt);

			Map<String, List<?>> valueMap = Market.getFavoriteMarketsCos(mActivity);
			marketList = (List<Market>) valueMap.get("market_items");
			coList = (List<Co>) valueMap.get("co_items");
		}

		// A selected market implies all of its companies, so their entries are added to the
		// company set too.
		if(marketList != null) {
			selectedMarketSet.addAll(marketList);
			for(Market market : marketList) {
				selectedCoSet.addAll(market.coList);
			}
		}

		if(coList != null) {
			selectedCoSet.addAll(coList);
		}

		listView = findViewById(R.id.listView);
		// The default indicator is hidden because getGroupView draws its own expand/collapse
		// arrow.
		listView.setGroupIndicator(null);
		listView.setOnGroupClickListener(adapter);
		listView.setOnChildClickListener(adapter);
		listView.setAdapter(adapter);

		if(allMarket) {
			loadAllMrktList();
		} else {
			loadMrktListByCondition();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The order argument places Reset (1) before Apply (2) in the action bar.
		menu.add(Menu.FIRST, MENU_ID_RESET, 1, R.string.reset)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.FIRST, MENU_ID_APPLY, 2, R.string.apply)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
			case MENU_ID_RESET:
				selectedMarketSet.clear();
				selectedCoSet.clear();
				adapter.notifyDataSetChanged();

				break;
			case MENU_ID_APPLY:
				// Companies of fully selected markets are dropped so each market is stored once
				// rather than also as its companies. Example: market A with a1, a2 checked plus b1
				// from B gives markets [A] and companies [b1].
				if(selectedMarketSet.size() > 0) {
					for(Market market : selectedMarketSet) {
						selectedCoSet.removeAll(market.coList);
					}
				}

				if(allMarket) {
					// An empty selection deletes the stored favorites instead of saving empty
					// lists.
					if(ValueUtil.isEmpty(selectedMarketSet) && ValueUtil.isEmpty(selectedCoSet)) {
						Market.removeFavoriteMarketsCos(mActivity);
					} else {
						Market.saveFavoriteMarketsCos(mActivity, selectedMarketSet, selectedCoSet);
					}

					setResult(RESULT_OK);
					finish();
					return true;
				} else {
					// True means no dialog was needed; when a dialog is shown it returns false and
					// the dialog's buttons finish the activity instead.
					if(showSaveFavMrktsCprsConfirmAlert(selectedMarketSet, selectedCoSet)) {
						finishWithSelectedMrktsCprs(selectedMarketSet, selectedCoSet);
					}
				}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * An extra is only added when its set is non-empty, so a caller sees a missing extra, not an
	 * empty list, for an empty selection.
	 */
	private void finishWithSelectedMrktsCprs(Set<Market> marketSet, Set<Co> coSet)
	{
		Intent intent = new Intent();

		if(marketSet.size() > 0) {
			intent.putParcelableArrayListExtra("marketList", new ArrayList<>(marketSet));
		}
		if(coSet.size() > 0) {
			intent.putParcelableArrayListExtra("coList", new ArrayList<>(coSet));
		}

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns true without a dialog when nothing is selected or the "do not show again" flag is
	 * stored. Otherwise it asks whether to also save the selection as favorites; both buttons
	 * finish with the selection, only Yes saves it, and a ticked checkbox stores the flag
	 * whichever button is pressed.
	 */
	private boolean showSaveFavMrktsCprsConfirmAlert(Set<Market> selectedMrktSet, Set<Co> selectedCprSet)
	{
		if(selectedMrktSet.size() == 0 && selectedCprSet.size() == 0) {
			return true;
		} else {
			SharedPreferences sharedPref
					= getSharedPreferences("farming_wholesale", MODE_PRIVATE);
			boolean doNotShowAgain = sharedPref.getBoolean(
					"fav_mrkts_cprs_alert_do_not_show_again",
					false);
			if(doNotShowAgain) {
				return true;
			}
		}

		View contentView = getLayoutInflater().inflate(R.layout.view_save_favs_alert, null);
		final CheckBox checkBox = contentView.findViewById(R.id.checkBox);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(checkBox.isChecked()) {
					SharedPreferences sharedPref
							= getSharedPreferences("farming_wholesale", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("fav_mrkts_cprs_alert_do_not_show_again", true);
					editor.apply();
				}

				if(which == DialogInterface.BUTTON_POSITIVE) {
					Market.saveFavoriteMarketsCos(mActivity, selectedMrktSet, selectedCprSet);
				}

				finishWithSelectedMrktsCprs(selectedMrktSet, selectedCprSet);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Not cancelable: one of the buttons must finish with the selection stripped above.
		builder.setCancelable(false);
		builder.setMessage(R.string.mrkt_list_save_fav_mrkts_cprs_info);
		builder.setView(contentView);
		builder.setPositiveButton(R.string.yes, listener);
		builder.setNegativeButton(R.string.no, listener);
		builder.show();

		return false;
	}

	/**
	 * Favorites mode: markets are fetched without any filter.
	 */
	private void loadAllMrktList()
	{
		marketList.clear();
		loadAggr("marketcode", true);
	}

	protected void loadMrktListByCondition()
	{
		marketList.clear();
		loadAggr("marketcode", false);
	}

	/**
	 * Called from processMarketListResult with the same flag, so companies are fetched under the
	 * same filters as the markets.
	 */
	private void loadCoList(boolean all)
	{
		loadAggr("cocode", all);
	}

	/**
	 * Builds the aggregation request for one target field. With all=false it adds only the filters
	 * that are present: species code, bid date, joined origin names and joined weight codes. The
	 * response is dispatched on targetField, so "marketcode" leads to a "cocode" request and
	 * "cocode" ends the chain; a failed request only shows an error toast.
	 */
	protected void loadAggr(final String targetField, final boolean all)
	{
		Map<String, Object> params = new HashMap<>();

		params.put("target_field", targetField);
		if(!all) {
			if(spcies != null) {
				params.put("scode", spcies.cd);
			}
			if(StringUtil.isNotEmpty(biddate)) {
				params.put("biddate", biddate);
			}
			if(ValueUtil.isNotEmpty(sanjiList)) {
				params.put("sanjis", NameObject.getJoinedNms(sanjiList));
			}
			if(ValueUtil.isNotEmpty(kgList)) {
				params.put("kgs", NameObject.getJoinedCds(kgList));
			}
		}

		HttpPostTask httpPostTask = new HttpPostTask(mActivity);
		httpPostTask.urlString = S.URL_MAFRA_V3_AGGR;
		httpPostTask.params = params;
		httpPostTask.onResponseListener = new HttpPostTask.OnResponseListener()
		{
			@Override
			public void onResponse(HttpPostTask httpPostTask, boolean state, JSONObject result)
			{
				if(state) {
					if("marketcode".equals(targetField)) {
						processMarketListResult(result, all);
					} else if("cocode".equals(targetField)) {
						processCoListResult(result);
					}
				} else {
					toastErrorMessage(result);
				}
			}
		};
		httpPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void processMarketListResult(JSONObject result, boolean all)
	{
		// Cleared again so a repeated load never appends to an earlier result.
		marketList.clear();

		for(Object obj : (JSONArray) result.get("items")) {
			Market market = new Market((JSONObject) obj);
			marketList.add(market);
		}
		// Uses Market's natural ordering as the base order before the selected rows are moved up.
		Collections.sort(marketList);

		// With no markets there is nothing to choose, so the screen closes with RESULT_OK and no
		// data.
		if(marketList.size() > 0) {
			loadCoList(all);
		} else {
			toast(R.string.main_mrkt_not_exists);

			setResult(RESULT_OK);
			finish();
		}
	}

	private void processCoListResult(JSONObject result)
	{
		List<Co> coList = new ArrayList<>();

		for(Object obj : (JSONArray) result.get("items")) {
			Co co = new Co((JSONObject) obj);
			coList.add(co);
		}

		// If no markets were loaded the company list is discarded and the list is not redrawn.
		if(ValueUtil.isNotEmpty(marketList)) {
			Market.merge(marketList, coList);

			sortMarketCoList(marketList);

			adapter.notifyDataSetChanged();

			expandChecked();
		}
	}

	/**
	 * Reorders marketList in place: selected markets first (in selection order), then markets
	 * holding any selected company, then the rest. Example: [A,B,C,D] with C selected and a
	 * company of D selected gives [C,D,A,B]. It then drops selections missing from the loaded list
	 * and toasts their names.
	 */
	protected void sortMarketCoList(List<Market> marketList)
	{
		List<Market> sortedMarketList = new ArrayList<>();
		int marketPosition = 0;
		int coPosition = 0;

		// 선택한 시장 상단 정렬.
		for(Market market : selectedMarketSet) {
			int index = marketList.indexOf(market);
			if(index >= 0) {
				Market targetSortMrkt = marketList.remove(index);
				// The set's own instance takes the loaded company list, so later
				// contains/removeAll calls on selected markets use the server's companies.
				market.coList.clear();
				market.coList.addAll(targetSortMrkt.coList);
				marketList.add(marketPosition, targetSortMrkt);
				sortedMarketList.add(targetSortMrkt);
				marketPosition++;
			}
		}

		// 좌장/중도매인 선택에 따른 시장 정렬.
		Set<Market> coSortedMarketSet = new LinkedHashSet<>();
		for(Market market : marketList) {
			List<Co> coList = new ArrayList<>(market.coList);
			// Reset per market: selected companies are moved to the front of each market's own
			// company list.
			coPosition = 0;
			for(Co co : selectedCoSet) {
				int index = coList.indexOf(co);
				if(index >= 0) {
					Co targetSortCo = coList.remove(index);
					coList.add(coPosition++, targetSortCo);
					market.coList.clear();
					market.coList.addAll(coList);

					// Markets already moved as selected are skipped so they are not moved a second
					// time.
					if(!sortedMarketList.contains(market)) {
						coSortedMarketSet.add(market);
					}
				}
			}
		}
		for(Market market : coSortedMarketSet) {
			int index = marketList.indexOf(market);
			if(index >= 0) {
				Market targetSortMrkt = marketList.remove(index);
				marketList.add(marketPosition, targetSortMrkt);
				sortedMarketList.add(targetSortMrkt);
				marketPosition++;
			}
		}

		// Re-adds companies of selected markets so every child of a checked market shows checked
		// after the merge.
		for(Market market : marketList) {
			if(selectedMarketSet.contains(market)) {
				selectedCoSet.addAll(market.coList);
			}
		}

		List<Market> selectedMrktList = new ArrayList<>(selectedMarketSet);
		List<Co> selectedCoList = new ArrayList<>(selectedCoSet);

		List<String> removedNmList = new ArrayList<>();

		// Walks copies of the sets so entries can be removed from the real sets during the loop.
		for(int i = selectedMrktList.size() - 1; i >= 0; i--) {
			Market selectedMarket = selectedMrktList.get(i);
			if(!Market.exists(marketList, selectedMarket)) {
				selectedMarketSet.remove(selectedMarket);
				removedNmList.add(selectedMarket.marketname);
			}
		}

		for(int i = selectedCoList.size() - 1; i >= 0; i--) {
			Co selectedCo = selectedCoList.get(i);
			if(!Market.exists(marketList, selectedCo)) {
				selectedCoSet.remove(selectedCo);
				removedNmList.add(selectedCo.coname);
			}
		}

		if(ValueUtil.isNotEmpty(removedNmList)) {
			toast(String.format(getString(R.string.mrkt_list_removed_selected_fav_mrkts_cprs), StringUtil.join(removedNmList, ", "), spcies != null ? spcies.nm : ""));
		}
	}

	/**
	 * Expands each market that is not fully selected but contains a selected company, so partial
	 * selections are visible. groupPosition counts marketList indexes, matching getGroup's
	 * positions.
	 */
	protected void expandChecked()
	{
		for(Co selectedCo : selectedCoSet) {
			int groupPosition = 0;
			for(Market market : marketList) {
				if(!selectedMarketSet.contains(market)) {
					if(market.coList.contains(selectedCo)) {
						listView.expandGroup(groupPosition);
					}
				}
				groupPosition++;
			}
		}
	}

	/**
	 * Groups are marketList entries; the children of a group are that market's coList.
	 */
	protected class MarketListAdapter
			extends BaseExpandableListAdapter
			implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener
	{

		@Override
		public int getGroupCount()
		{
			return marketList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			Market market = (Market) getGroup(groupPosition);

			return market.coList.size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return marketList.toArray()[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			Market market = (Market) getGroup(groupPosition);

			return market.coList.toArray()[childPosition];
		}

		/**
		 * Every id is 0 and hasStableIds is false, so the list cannot identify rows by id.
		 */
		@Override
		public long getGroupId(int groupPosition)
		{
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			Market market = (Market) getGroup(groupPosition);

			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.view_title_subtitle, null);
			}

			CheckBox checkBox = convertView.findViewById(R.id.checkBox);
			TextView titleView = convertView.findViewById(R.id.textViewTitle);
			TextView subtitleView = convertView.findViewById(R.id.textViewSubtitle);
			ImageView accessoryView = convertView.findViewById(R.id.imageViewAccesory);

			checkBox.setVisibility(View.VISIBLE);
			// The old listener is removed first so setting the state of a reused view does not
			// fire a listener and change the selection sets.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(selectedMarketSet.contains(market));
			checkBox.setOnCheckedChangeListener(getOnCheckedChangeListener(groupPosition));

			titleView.setText(market.marketname);

			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(String.format(getString(R.string.mrkt_cprs_size), market.coList.size()));

			accessoryView.setVisibility(View.VISIBLE);
			// Draws the arrow that replaces the hidden group indicator, chosen from the current
			// expanded state.
			accessoryView.setImageResource(
					listView.isGroupExpanded(groupPosition) ?
							R.drawable.ic_expand_less_black_24dp :
							R.drawable.ic_expand_more_black_24dp);

			return convertView;
		}

		private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(final int groupPosition)
		{
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton view, boolean checkedStatus)
				{
					// Checking a market selects it and all its companies; unchecking clears both,
					// then the list is redrawn so child checkboxes follow.
					Market market = (Market) getGroup(groupPosition);

					if(checkedStatus) {
						selectedMarketSet.add(market);
						selectedCoSet.addAll(market.coList);
					} else {
						selectedMarketSet.remove(market);
						selectedCoSet.removeAll(market.coList);
					}

					adapter.notifyDataSetChanged();
				}
			};

			return listener;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			Co co = (Co) getChild(groupPosition, childPosition);

			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.view_title_subtitle, null);

				// The 50dp horizontal indent is set only when the view is inflated.
				int padding = convertView.getPaddingTop();
				int horizontalPadding = (int) ViewUtil.dipToPixels(mActivity, 50f);
				convertView.setPadding(horizontalPadding, padding, horizontalPadding, padding);
			}

			CheckBox checkBox = convertView.findViewById(R.id.checkBox);
			TextView titleView = convertView.findViewById(R.id.textViewTitle);
			ImageView accessoryView = convertView.findViewById(R.id.imageViewAccesory);

			checkBox.setVisibility(View.VISIBLE);
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(selectedCoSet.contains(co));
			checkBox.setOnCheckedChangeListener(getOnCheckedChangeListener(groupPosition, childPosition));

			titleView.setText(co.coname);

			accessoryView.setVisibility(View.GONE);

			return convertView;
		}

		private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(final int groupPosition, final int childPosition)
		{
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton view, boolean checkedStatus)
				{
					// Checking a company selects the first market containing it once all that
					// market's companies are selected. Unchecking deselects that market but leaves
					// its other companies selected.
					Co co = (Co) getChild(groupPosition, childPosition);

					if(checkedStatus) {
						selectedCoSet.add(co);
						for(Market market : marketList) {
							if(market.coList.contains(co)) {
								if(selectedCoSet.containsAll(market.coList)) {
									selectedMarketSet.add(market);
								}
								break;
							}
						}
					} else {
						selectedCoSet.remove(co);
						for(Market market : marketList) {
							if(market.coList.contains(co)) {
								selectedMarketSet.remove(market);
								break;
							}
						}
					}

					adapter.notifyDataSetChanged();
				}
			};

			return listener;
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
		{
			// Toggles the group by hand; returning true stops the list's own toggle from running
			// as well.
			if(parent.isGroupExpanded(groupPosition)) {
				parent.collapseGroup(groupPosition);
			} else {
				parent.expandGroup(groupPosition, true);
			}

			return true;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
		{
			// Toggles the company, then setChecked fires the checkbox listener set in
			// getChildView, which updates the market selection and redraws the list.
			Co co = (Co) getChild(groupPosition, childPosition);

			if(selectedCoSet.contains(co)) {
				selectedCoSet.remove(co);
			} else {
				selectedCoSet.add(co);
			}

			CheckBox checkBox = view.findViewById(R.id.checkBox);
			checkBox.setChecked(selectedCoSet.contains(co));

			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

	}

}
