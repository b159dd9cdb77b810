/*
 * Shows a paged list of wholesale auction prices for the current `spcies` and lets the user narrow
 * it by date, market and company, origin and weight, and sort it by kilogram price. Each filter
 * change goes through processSelectedFilterItems, which rebuilds the removable chips and can call
 * loadData(true). loadData posts the filter lists and an offset to the price endpoint and appends
 * each page to priceItems, the list that backs the adapter. The adapter is also the scroll
 * listener, so nearing the end asks for the next page. The dataLoading, reloadPending and
 * noMoreData flags keep one request in flight and stop paging after a short page.
 */
package kr.co.pelsanex.farmingwholesale.pricefragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.pelsanex.farmingwholesale.FilterType;
import kr.co.pelsanex.farmingwholesale.MarketListActivity;
import kr.co.pelsanex.farmingwholesale.OkdabSanjiListActivity;
import kr.co.pelsanex.farmingwholesale.R;
import kr.co.pelsanex.farmingwholesale.S;
import kr.co.pelsanex.farmingwholesale.SuperActivity;
import kr.co.pelsanex.farmingwholesale.dataobject.Grad;
import kr.co.pelsanex.farmingwholesale.dataobject.Kg;
import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Co;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Market;
import kr.co.pelsanex.farmingwholesale.dataobject.v2.Sanji;
import kr.co.pelsanex.farmingwholesale.dataobject.v3.MafraPrice;
import kr.co.pelsanex.utility.HttpPostTask;

import net.velrotor.android.utility.ViewUtil;
import net.velrotor.android.view.DatePickerButton;
import net.velrotor.java.StringUtil;
import net.velrotor.java.ValueUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PriceFragment extends SuperPriceFragment {

	////////////////////////////////////////////////////////////////////////////////
	// FIELDS
	////////////////////////////////////////////////////////////////////////////////

	private ListView listView;
	private DatePickerButton datePickerButton;
	private Button buttonMarket, buttonKg, buttonSanji, buttonOrder, buttonFilter;
	private LinearLayout layoutFilter, layoutSelectedOptions, layoutSelectedOptionsContainer;
	private View loadingFooterView;

	private PriceAdapter adapter;

	/**
	 * Selected filters; the same list objects are filled from favorites, dialog picks and activity
	 * results, and each chip click removes from them.
	 */
	private final ArrayList<Market> marketList	= new ArrayList<>();
	private final ArrayList<Co> coList			= new ArrayList<>();
	private final ArrayList<Grad> gradeList		= new ArrayList<>();
	private final ArrayList<Sanji> sanjiList	= new ArrayList<>();
	private final ArrayList<Kg> kgList			= new ArrayList<>();
	/**
	 * Backing list of the adapter, passed by reference in PriceAdapter's constructor; rows are
	 * added or cleared here and then shown by notifyDataSetChanged.
	 */
	private final List<MafraPrice> priceItems	= new ArrayList<>();

	/**
	 * Selected auction date as yyyyMMdd, or null for all dates; it is sent as the biddate
	 * parameter.
	 */
	private String biddate;
	/**
	 * Value read from the picker, kept so a recreated view can restore the picker; 0 means no date
	 * is chosen.
	 */
	private long selectedTimestamp;

	/**
	 * A null orderType means no sort parameters are sent; orderText is the label shown as a chip.
	 */
	private FilterType orderType;
	private String orderText;
	private boolean orderAsc;

	private View paddingHeaderView;
	/**
	 * A single animator shared by every filter panel resize.
	 */
	private final ValueAnimator animator = ValueAnimator.ofInt();

	/**
	 * Set when a page comes back shorter than S.PAGE_SIZE; only a fresh load clears it.
	 */
	private boolean noMoreData = false;
	/**
	 * Set when a fresh load is asked for while a request is running; the pending response then
	 * starts a new load instead of adding its rows.
	 */
	private boolean reloadPending = false;

	private static final int REQUEST_CODE_MRKT_LIST = 1;
	private static final int REQUEST_CODE_SANJI_LIST = 2;

	////////////////////////////////////////////////////////////////////////////////
	// EVENT LISTENERS
	////////////////////////////////////////////////////////////////////////////////

	private DatePickerButton.DatePickerButtonListener datePickerButtonListener
			= new DatePickerButton.DatePickerButtonListener() {

		@Override
		public void onDateSet(DatePickerButton picker) {
			// Turns the picked calendar into the yyyyMMdd string the API takes.
			SimpleDateFormat biddateFormat = new SimpleDateFormat("yyyyMMdd");

			Calendar calendar = picker.getSelectedDate();

			if (calendar == null) {
				return;
			}

			selectedTimestamp = picker.getSelectedTimestamp();

			final String text = biddateFormat.format(calendar.getTime());

			// Picking the date that is already selected does not trigger a reload.
			if (! StringUtil.equals(text, biddate)) {
				biddate = text;

				loadData(true);
			}
		}

		@Override
		public void onDateReset(DatePickerButton picker) {
			// Resetting means all dates; the 0 timestamp stops onCreateView from restoring a date
			// on the picker.
			picker.setText(R.string.date_all);
			selectedTimestamp = 0l;

			// The kilogram-price sort needs a date, so the sort is cleared along with the date.
			// Nothing reloads if no date was set.
			if (biddate != null) {
				biddate = null;
				orderType = null;
				orderText = null;

				processSelectedFilterItems(true);
			}
		}
	};

	private View.OnClickListener filterButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == buttonMarket) {		// 시장/법인 선택
				startMarketActivity();
			} else if (v == buttonSanji) {	// 산지 선택
				startSanjiActivity();
			} else if (v == buttonKg) {		// 킬로당 선택
				showKgDialog();
			} else if (v == buttonOrder) {	// 정렬 선택
				showSortDialog();
			} else if (v == buttonFilter) {	// 필터 보기/숨기
				toggleFilterView();
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	// 25 Lifecycles
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On the first creation the favorites fill the filter lists before the first load. When
		// the view is recreated, the lists and rows kept in the fields are reused, and only the
		// chips are rebuilt without a reload.
		if (! initialized) {
			loadFavorites();

			loadData(true);

			initialized = true;
		} else {
			processSelectedFilterItems(false);
		}

		// Reopens the filter panel if it was open when last stored, without animation.
		processFilterViewInitialShowOrHide(false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		final View contentView = inflater.inflate(R.layout.fragment_price, null);

		listView 				= contentView.findViewById(R.id.listView);
		datePickerButton 		= contentView.findViewById(R.id.datePickerButton);
		buttonMarket 			= contentView.findViewById(R.id.buttonMarket);
		buttonKg 				= contentView.findViewById(R.id.buttonKg);
		buttonSanji 			= contentView.findViewById(R.id.buttonSanji);
		buttonOrder 			= contentView.findViewById(R.id.buttonOrder);
		buttonFilter			= contentView.findViewById(R.id.buttonFilter);
		layoutFilter			= contentView.findViewById(R.id.layoutFilter);
		layoutSelectedOptions	= contentView.findViewById(R.id.layoutSelectedOptions);
		layoutSelectedOptionsContainer	= contentView.findViewById(R.id.layoutSelectedOptionsContainer);
		loadingFooterView		= inflater.inflate(R.layout.view_loading_footer, null);

		buttonMarket.setOnClickListener(filterButtonClickListener);
		buttonSanji.setOnClickListener(filterButtonClickListener);
		buttonKg.setOnClickListener(filterButtonClickListener);
		buttonOrder.setOnClickListener(filterButtonClickListener);
		buttonFilter.setOnClickListener(filterButtonClickListener);

		// Starts with the all-dates label, which is replaced only when a timestamp was kept.
		datePickerButton.setText(R.string.date_all);

		if (selectedTimestamp > 0) {
			datePickerButton.setTimestamp(selectedTimestamp);
		}

		datePickerButton.listener = datePickerButtonListener;

		// This zero-height header is resized together with layoutFilter in
		// changeFilterLayoutHeight, so the list's top space follows the filter panel's height.
		paddingHeaderView = new View(getContext());
		paddingHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));

		listView.addHeaderView(paddingHeaderView);

		processContentAdView();

		adapter = new PriceSimpleAdapter();

		listView.setAdapter(adapter);
		// The adapter also pages the list: onScroll calls loadData(false) near the end.
		listView.setOnScrollListener(adapter);

		return contentView;
	}

	////////////////////////////////////////////////////////////////////////////////
	// 30 utilities
	////////////////////////////////////////////////////////////////////////////////

	private void loadFavorites() {
		// The favorites map holds market and company lists under the keys "market_items" and
		// "co_items"; a missing or empty list adds nothing.
		Map favoriteMarketsCos = Market.getFavoriteMarketsCos(getContext());

		List<Market> favoriteMarketItems = (List<Market>) favoriteMarketsCos.get("market_items");
		List<Co> favoriteCoItems = (List<Co>) favoriteMarketsCos.get("co_items");
		List<Sanji> favoriteSanjiItems = Sanji.getFavoriteSanjis(getContext());

		if (ValueUtil.isNotEmpty(favoriteMarketItems)) {
			marketList.addAll(favoriteMarketItems);
		}

		if (ValueUtil.isNotEmpty(favoriteCoItems)) {
			coList.addAll(favoriteCoItems);
		}

		if (ValueUtil.isNotEmpty(favoriteSanjiItems)) {
			sanjiList.addAll(favoriteSanjiItems);
		}

		// Only the chips are drawn here; the caller starts the load itself.
		processSelectedFilterItems(false);
	}

	private void loadData(boolean init) {
		if (getContext() == null) {
			return;
		}

		// This returns before dataLoading is set, so no flag is left stuck.
		if (spcies == null) {
			return;
		}

		// Only one request runs at a time. The response handler clears the flag on both success
		// and failure, so every early return after this point must clear it too. A fresh load
		// asked for meanwhile runs when that response comes, in place of its rows.
		if (dataLoading) {
			if (init) reloadPending = true;
			return;
		}

		dataLoading = true;

		if (init) {
			ViewUtil.hideKeyboard(getActivity());

			// A fresh load shows a progress dialog instead of the footer, so a leftover paging
			// footer is removed.
			if (listView != null && listView.getFooterViewsCount() > 0) {
				try {
					listView.removeFooterView(loadingFooterView);

				} catch (Exception e) {
					// nothing!
				}
			}

			// Old rows are dropped and the list is refreshed before the request, so the next
			// offset is 0 and stale rows are not shown while it runs.
			priceItems.clear();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			noMoreData = false;
		}

		// Because a fresh load clears noMoreData first, only paging calls can stop here.
		if (noMoreData) {
			dataLoading = false;
			return;
		}

		// For paging, the loading footer marks the request at the list's end.
		if (! init) {
			if (listView != null && listView.getFooterViewsCount() == 0) {
				try {
					listView.addFooterView(loadingFooterView);

				} catch (Exception e) {
					// nothing!
				}
			}
		}

		Map<String, Object> params = new HashMap<>();

		params.put("size", S.PAGE_SIZE);
		// Offset paging: from is the number of rows already held, so after two full pages the next
		// request starts at twice S.PAGE_SIZE.
		params.put("from", priceItems.size());
		params.put("scode", spcies.cd);

		if (StringUtil.isNotEmpty(biddate)) {
			params.put("biddate", biddate);
		}

		if (ValueUtil.isNotEmpty(marketList)) {
			params.put("marketcodes", NameObject.getJoinedCds(marketList));
		}

		if (ValueUtil.isNotEmpty(coList)) {
			params.put("cocodes", NameObject.getJoinedCds(coList));
		}

		// Markets, companies and weights are sent as joined codes; origins are sent as joined
		// names.
		if (ValueUtil.isNotEmpty(sanjiList)) {
			params.put("sanjis", NameObject.getJoinedNms(sanjiList));
		}

		if (ValueUtil.isNotEmpty(kgList)) {
			params.put("kgs", NameObject.getJoinedCds(kgList));
		}

		if (orderType != null) {
			params.put("sort_field", orderType.getOrderTypeName(getContext()));
			params.put("sort_type", orderAsc ? "asc" : "desc");
		}

		HttpPostTask task = new HttpPostTask(getContext());

		// The blocking progress dialog appears only for fresh loads; paging runs quietly behind
		// the footer.
		task.showProgress = init;
		task.cancelable = false;
		task.urlString = S.URL_MAFRA_V3_PRICE;
		task.params = params;
		task.onResponseListener = new HttpPostTask.OnResponseListener() {

			@Override
			public void onResponse(HttpPostTask task, boolean result, JSONObject data) {
				// The footer comes off whatever the outcome.
				if (listView.getFooterViewsCount() > 0) {
					try {
						listView.removeFooterView(loadingFooterView);

					} catch (Exception e) {
						// nothing!
					}
				}

				// This response belongs to outdated filters. Its rows are dropped, and the flag is
				// cleared first so the new loadData(true) is not turned away.
				if (reloadPending) {
					reloadPending = false;
					dataLoading = false;
					loadData(true);
					return;
				}

				if (result) {
					dataLoaded = true;

					JSONArray sArray = (JSONArray) data.get("price_items");
					List<MafraPrice> retrievedItems = MafraPrice.parseJsonArray(sArray);

					// A short page means the server has no more rows, so onScroll stops asking.
					if (retrievedItems.size() < S.PAGE_SIZE) {
						noMoreData = true;
					}

					if (retrievedItems.size() > 0) {
						priceItems.addAll(retrievedItems);
						adapter.notifyDataSetChanged();

						// Posted so the jump to the first row after the header happens after the
						// list has laid out the new rows.
						if (init) {
							listView.post(new Runnable() {
								@Override
								public void run() {
									listView.setSelectionAfterHeaderView();
								}
							});
						}

					} else if (priceItems.size() == 0) {
						SuperActivity.toast(getContext(), getString(R.string.main_auc_not_exists));
					}

				} else {
					SuperActivity.toastErrorMessage(getContext(), data);
				}

				dataLoading = false;
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opens the panel when its height is 0 and closes it otherwise. With a 100dp base at density 2
	 * (200px) and a 48px chip row, the open height is 248px.
	 */
	private void toggleFilterView() {
		int height = 0;

		if (layoutFilter.getLayoutParams().height == 0) {
			height = (int) ViewUtil.dipToPixels(getContext(), 100);
		}

		if (height > 0 && layoutSelectedOptionsContainer.getVisibility() == View.VISIBLE) {
			height += layoutSelectedOptionsContainer.getLayoutParams().height;
		}

		changeFilterLayoutHeight(height, true);
	}

	/**
	 * Same height rule as toggleFilterView, but the caller chooses the direction and whether to
	 * animate.
	 */
	private void forceShowOrHideFilterView(boolean show, boolean animation) {
		int height = 0;

		if (show) {
			height = (int) ViewUtil.dipToPixels(getContext(), 100);
		}

		if (height > 0 && layoutSelectedOptionsContainer.getVisibility() == View.VISIBLE) {
			height += layoutSelectedOptionsContainer.getLayoutParams().height;
		}

		changeFilterLayoutHeight(height, animation);
	}

	private void changeFilterLayoutHeight(int targetLayoutHeight, final boolean animation) {
		// A resize asked for during a running animation is dropped entirely, including the button
		// text and the stored preference.
		if (animator.isRunning()) {
			return;
		}

		ViewGroup.LayoutParams params = layoutFilter.getLayoutParams();

		if (animation) {
			// The animation starts from the panel's current height, so a partly open panel resizes
			// smoothly.
			animator.setIntValues(params.height, targetLayoutHeight);
			animator.setDuration(200);
			// The animator is reused, so the previous run's listener goes first.
			animator.removeAllUpdateListeners();

			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each animation frame sets the same height on the panel and on the list's
					// padding header.
					int value = (int) animation.getAnimatedValue();

					ViewGroup.LayoutParams params = layoutFilter.getLayoutParams();
					params.height = value;
					layoutFilter.setLayoutParams(params);

					params = paddingHeaderView.getLayoutParams();
					params.height = value;
					paddingHeaderView.setLayoutParams(params);
				}
			});

			animator.start();

		} else {
			params.height = targetLayoutHeight;
			layoutFilter.setLayoutParams(params);

			params = paddingHeaderView.getLayoutParams();
			params.height = targetLayoutHeight;
			paddingHeaderView.setLayoutParams(params);
		}

		boolean show = targetLayoutHeight > 0;

		buttonFilter.setText(show ? R.string.hide_filter : R.string.show_filter);

		// Saves whether the panel is open, for processFilterViewInitialShowOrHide on the next
		// creation.
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean("price_filter_is_showing", targetLayoutHeight > 0).apply();
	}

	/**
	 * Sends the species, date and all current filter lists to the market picker; only the market
	 * and company lists are read back from its result.
	 */
	private void startMarketActivity() {
		Intent intent = new Intent(getContext(), MarketListActivity.class);

		if (spcies != null) {
			intent.putExtra("spcies", spcies);
		}

		if (StringUtil.isNotEmpty(biddate)) {
			intent.putExtra("aucng_de", biddate);
		}

		if (marketList.size() > 0) {
			intent.putParcelableArrayListExtra("marketList", marketList);
		}

		if (coList.size() > 0) {
			intent.putParcelableArrayListExtra("coList", coList);
		}

		if (gradeList.size() > 0) {
			intent.putParcelableArrayListExtra("gradList", gradeList);
		}

		if (sanjiList.size() > 0) {
			intent.putParcelableArrayListExtra("sanjiList", sanjiList);
		}

		if (kgList.size() > 0) {
			intent.putParcelableArrayListExtra("kgList", kgList);
		}

		// The result arrives in onActivityResult under REQUEST_CODE_MRKT_LIST.
		startActivityForResult(intent, REQUEST_CODE_MRKT_LIST);
	}

	/**
	 * Same extras as startMarketActivity; only the origin list is read back from this picker's
	 * result.
	 */
	private void startSanjiActivity() {
		Intent intent = new Intent(getContext(), OkdabSanjiListActivity.class);

		if (spcies != null) {
			intent.putExtra("spcies", spcies);
		}

		if (StringUtil.isNotEmpty(biddate)) {
			intent.putExtra("aucng_de", biddate);
		}

		if (marketList.size() > 0) {
			intent.putParcelableArrayListExtra("marketList", marketList);
		}

		if (coList.size() > 0) {
			intent.putParcelableArrayListExtra("coList", coList);
		}

		if (gradeList.size() > 0) {
			intent.putParcelableArrayListExtra("gradList", gradeList);
		}

		if (sanjiList.size() > 0) {
			intent.putParcelableArrayListExtra("sanjiList", sanjiList);
		}

		if (kgList.size() > 0) {
			intent.putParcelableArrayListExtra("kgList", kgList);
		}

		startActivityForResult(intent, REQUEST_CODE_SANJI_LIST);
	}

	/**
	 * Asks the aggregate endpoint for the weight values present under the current species, date,
	 * market, company and origin filters. kgList is left out, so every weight stays selectable
	 * whatever is chosen now.
	 */
	private void showKgDialog() {
		if (getContext() == null) {
			return;
		}

		Map<String, Object> params = new HashMap<>();

		params.put("target_field", "kg");

		if (spcies != null) {
			params.put("scode", spcies.cd);
		}

		if (StringUtil.isNotEmpty(biddate)) {
			params.put("biddate", biddate);
		}

		if (ValueUtil.isNotEmpty(marketList)) {
			params.put("marketcodes", NameObject.getJoinedCds(marketList));
		}

		if (ValueUtil.isNotEmpty(coList)) {
			params.put("cocodes", NameObject.getJoinedCds(coList));
		}

		if (ValueUtil.isNotEmpty(sanjiList)) {
			params.put("sanjis", NameObject.getJoinedNms(sanjiList));
		}

		HttpPostTask task = new HttpPostTask(getContext());

		task.cancelable = false;						// 작업도중 취소 비활성
		task.urlString = S.URL_MAFRA_V3_AGGR;	// API 쿼리
		task.params = params;							// API 인자들
		task.onResponseListener = new HttpPostTask.OnResponseListener() {

			@Override
			public void onResponse(HttpPostTask task, boolean result, JSONObject data) {
				// The fragment may be detached by the time the response comes; then the response
				// is ignored.
				if (getContext() == null) {
					return;
				}

				if (result) {
					JSONArray sArray = (JSONArray) data.get("items");
					List itemList = Kg.parseJsonArray(sArray);

					// Sorted so the dialog lists weights in the order Kg's natural ordering gives.
					Collections.sort(itemList);

					if (ValueUtil.isNotEmpty(itemList)) {
						showCheckAlert(R.string.filter_kg, itemList, kgList, FilterType.KG, getString(R.string.filter_kg));

					} else {
						SuperActivity.toast(getContext(), getString(R.string.main_auc_not_exists));
					}

				} else {
					SuperActivity.toastErrorMessage(getContext(), data);
				}

			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows a multi-choice dialog over items, ticking those equal to an entry of givenList. On OK,
	 * givenList, which is one of the field lists, is refilled in place and the list reloads.
	 * Cancel leaves it unchanged.
	 */
	private void showCheckAlert(int titleResId, final List items, final List givenList, final FilterType filterType, final String prefix) {
		final CheckAlertDialogBuilder alert = new CheckAlertDialogBuilder(getContext());

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Clicks are stored in click order, so the positions are sorted to keep the
					// selection in dialog order.
					List<Integer> selectedPosList = new ArrayList<>(alert.selectedPositions);
					Collections.sort(selectedPosList);

					List filteredItems = new ArrayList();
					List names = new ArrayList();

					for (Integer pos : selectedPosList) {
						Object item = items.get(pos);

						filteredItems.add(item);
						names.add(((NameObject) item).getName());
					}

					givenList.clear();
					givenList.addAll(filteredItems);

					processSelectedFilterItems(true);
				}
			}
		};

		boolean[] checks = new boolean[items.size()];
		int i = 0;

		// Preselection compares each item with each entry by equals, so an entry matches only if
		// its equals accepts the freshly parsed item.
		for (Object item : items) {
			for (Object filteredItem : givenList) {
				if (item.equals(filteredItem)) {
					checks[i] = true;
					alert.selectedPositions.add(i);
					break;
				}
			}

			i++;
		}

		alert.setTitle(titleResId);
		alert.setMultiChoiceItems(NameObject.getNames(items), checks, alert);
		alert.setPositiveButton(android.R.string.ok, listener);
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.show();
	}

	private void showSortDialog() {
		final String[] items = new String[] {
				getString(R.string.filter_order_biddate),
				getString(R.string.filter_order_kgprice_desc),
				getString(R.string.filter_order_kgprice_asc)
		};

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index of the tapped row picks the sort: 0 is the default date order (no sort
				// field), 1 is kilogram price descending and 2 is ascending.
				switch (which) {
					case 0:
						orderType = null;
						orderAsc = false;
						break;

					case 1:
						orderType = FilterType.ORDER_KGPRICE;
						orderAsc = false;
						break;

					case 2:
						orderType = FilterType.ORDER_KGPRICE;
						orderAsc = true;
						break;
				}

				orderText = items[which];

				// A kilogram-price sort with no date chosen is not loaded yet. The chip is drawn,
				// and loadMaxBiddate looks up the newest date to put on the picker.
				if (orderType == FilterType.ORDER_KGPRICE && biddate == null) {
					SuperActivity.toast(getContext(), getString(R.string.filter_order_required_aucng_de));

					processSelectedFilterItems(false);
					loadMaxBiddate();

				} else {
					processSelectedFilterItems(true);
				}

			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(R.string.filter_order);
		alert.setItems(items, listener);
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.show();
	}

	/**
	 * Requests a single row sorted by biddatetime descending under the current filters, without a
	 * date, to find the newest auction date. That date goes on the picker; if nothing is found,
	 * the sort is dropped.
	 */
	protected void loadMaxBiddate() {
		Map<String, Object> params = new HashMap<>();

		params.put("scode", spcies.cd);

		if (marketList.size() > 0) {
			params.put("marketcodes", NameObject.getJoinedCds(marketList));
		}

		if (coList.size() > 0) {
			params.put("cocodes", NameObject.getJoinedCds(coList));
		}

		if (sanjiList.size() > 0) {
			params.put("sanjis", NameObject.getJoinedNms(sanjiList));
		}

		if (kgList.size() > 0) {
			params.put("kgs", NameObject.getJoinedCds(kgList));
		}

		params.put("sort_field", "biddatetime");
		params.put("sort_type", "desc");
		params.put("size", 1);

		HttpPostTask task = new HttpPostTask(getContext());

		task.urlString = S.URL_MAFRA_V3_PRICE;
		task.params = params;
		task.onResponseListener = new HttpPostTask.OnResponseListener() {

			@Override
			public void onResponse(HttpPostTask task, boolean result, JSONObject data) {
				if (result && ((JSONArray) data.get("price_items")).size() > 0) {
					JSONArray sArray = (JSONArray) data.get("price_items");
					MafraPrice item = new MafraPrice((JSONObject) sArray.get(0));

					try {
						SimpleDateFormat biddateFormat = new SimpleDateFormat("yyyyMMdd", S.LOCALE);
						// The row's biddate is an int of yyyyMMdd digits, so it is turned into
						// text before parsing.
						Date date = biddateFormat.parse(Integer.toString(item.biddate));

						// getTime() gives milliseconds; dividing by 1000 gives the seconds passed
						// to the picker.
						datePickerButton.setTimestamp(date.getTime() / 1000);

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					if (result) {
						SuperActivity.toast(getContext(), getString(R.string.main_auc_not_exists));
					} else {
						SuperActivity.toastErrorMessage(getContext(), data);
					}

					// Without a date the kilogram-price sort cannot apply, so it is cleared and
					// its chip is removed.
					if (orderType != null) {
						orderType = null;
						orderAsc = false;
						orderText = null;
					}

					processSelectedFilterItems(false);
				}

				adapter.notifyDataSetChanged();
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	////////////////////////////////////////////////////////////////////////////////
	// 55 Overriding Methods
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public ListView getListViewForAd() {
		return listView;
	}

	////////////////////////////////////////////////////////////////////////////////
	// 60 onXXXActivityResult() methods
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker changes nothing and starts no reload.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_MRKT_LIST) {
				// The market picker's result replaces both the market and the company lists;
				// missing extras leave them empty.
				marketList.clear();

				if (data != null) {
					List retrievedItems = data.getParcelableArrayListExtra("marketList");

					if (ValueUtil.isNotEmpty(retrievedItems)) {
						marketList.addAll(retrievedItems);
					}
				}

				coList.clear();

				if (data != null) {
					List retrievedItems = data.getParcelableArrayListExtra("coList");

					if (ValueUtil.isNotEmpty(retrievedItems)) {
						coList.addAll(retrievedItems);
					}
				}

			} else if (requestCode == REQUEST_CODE_SANJI_LIST) {
				// The origin picker's result replaces only sanjiList.
				sanjiList.clear();

				if (data != null) {
					List retrievedItems = data.getParcelableArrayListExtra("sanjiList");

					if (ValueUtil.isNotEmpty(retrievedItems)) {
						sanjiList.addAll(retrievedItems);
					}
				}
			}

			// Any accepted result rebuilds the chips and reloads from the first page.
			processSelectedFilterItems(true);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// 70 Miscellaneous
	////////////////////////////////////////////////////////////////////////////////

	private void processSelectedFilterItems(boolean reload) {
		layoutSelectedOptions.removeAllViews();

		List<NameObject> selectedValues = new ArrayList<>();

		// Chips are built in this order: markets, companies, weights, origins, then the sort
		// label.
		selectedValues.addAll(marketList);
		selectedValues.addAll(coList);
		selectedValues.addAll(kgList);
		selectedValues.addAll(sanjiList);

		if (StringUtil.isNotEmpty(orderText)) {
			final String orderText = this.orderText;

			// The sort label is wrapped as a NameObject with no code, so it is drawn like the
			// other chips; on click it falls to the final else branch.
			selectedValues.add(new NameObject() {
				@Override
				public String getCode() {
					return null;
				}

				@Override
				public String getName() {
					return orderText;
				}
			});
		}

		for (final NameObject selectedOption : selectedValues) {
			Button button = new Button(getContext());

			button.setText(selectedOption.getName());
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_black_18dp, 0, 0, 0);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutSelectedOptions.addView(button, params);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing relies on the option's type to find its list; remove uses equals on
					// the object the chip holds.
					if (selectedOption instanceof Market) {
						marketList.remove(selectedOption);

					} else if (selectedOption instanceof Co) {
						coList.remove(selectedOption);

					} else if (selectedOption instanceof Sanji) {
						sanjiList.remove(selectedOption);

					} else if (selectedOption instanceof Kg) {
						kgList.remove(selectedOption);

					} else {
						orderType = null;
						orderText = null;
					}

					processSelectedFilterItems(true);
				}
			});
		}

		// The chip row is hidden when there are no chips, which also changes the open panel
		// height.
		layoutSelectedOptionsContainer.setVisibility(layoutSelectedOptions.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		// An open panel is resized to add or drop the chip row's height; a closed panel stays
		// closed.
		if (layoutFilter.getLayoutParams().height > 0) {
			forceShowOrHideFilterView(true, true);
		}

		if (reload) {
			loadData(true);
		}
	}

	private void processFilterViewInitialShowOrHide(boolean animate) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE);

		// With no stored value the panel is shown; a stored false leaves the panel as it is.
		boolean visible = sharedPreferences.getBoolean("price_filter_is_showing", true);

		if (visible) {
			forceShowOrHideFilterView(true, animate);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// 80 Accessory Classes & Delegate Implementations
	////////////////////////////////////////////////////////////////////////////////

	protected class PriceSimpleAdapter extends PriceAdapter {

		////////////////////////////////////////////////////////////////////////////////
		// 25 Lifecycles
		////////////////////////////////////////////////////////////////////////////////

		protected PriceSimpleAdapter() {
			super();
		}

		////////////////////////////////////////////////////////////////////////////////
		// 55 ArrayAdapter Overriding Methods
		////////////////////////////////////////////////////////////////////////////////

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; convertView is inflated only when the list has none to reuse.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.view_okdab_price_simple_item, null);
			}

			TextView textViewDate = convertView.findViewById(R.id.textViewDate);
			TextView textViewMarket = convertView.findViewById(R.id.textViewMarket);
			TextView textViewSanji = convertView.findViewById(R.id.textViewSanji);
			TextView textViewGrade = convertView.findViewById(R.id.textViewGrade);
			TextView textViewStandard = convertView.findViewById(R.id.textViewStandard);
			TextView textViewQuantity = convertView.findViewById(R.id.textViewQuantity);
			TextView textViewPriceTime = convertView.findViewById(R.id.textViewPriceTime);

			MafraPrice item = (MafraPrice) getItem(position);

			String marketName = item.getShortMarketName();
			String coName = item.getShortCoName();
			String sanjiName = "";
			String[] sanjiNames = item.getSanjiComponents();

			// Only the first two origin parts are shown, each on its own line.
			if (sanjiNames.length > 0) {
				sanjiName = sanjiNames[0];
			}

			if (sanjiNames.length > 1) {
				sanjiName += "\n" + sanjiNames[1];
			}

			String standard = "";

			// A bundle count above 0 is put before the multi-line standard, separated by a space.
			if (item.bundlequantity > 0) {
				standard += item.bundlequantity + " ";
			}

			standard += item.getMultiLinedStandard();

			String biddate = item.getFormattedBiddate();

			textViewDate.setText(biddate);
			textViewMarket.setText(marketName + "\n" + coName);
			textViewSanji.setText(sanjiName);
			textViewGrade.setText(item.grade);
			textViewStandard.setText(standard);
			textViewQuantity.setText(item.quantity + "");
			// Red text with the total price, then the kilogram price truncated to a whole number
			// in parentheses, then the bid time on the next line.
			textViewPriceTime.setText(Html.fromHtml("<font color='#ff0000'>"	+ StringUtil.formatUSNumber(item.price) + "원" +
							"<br>(" + StringUtil.formatUSNumber((int) item.kgprice) + "원)" + "</font>"
							+ "<br>" + item.getFormattedBidTime())
			);

			// the date is shown only on the first item of each date
			boolean isFirst = true;

			// The date is compared only with the row just above, so a date shows again if it comes
			// back after rows of another date.
			if (position > 0) {
				MafraPrice prevItem = (MafraPrice) getItem(position - 1);

				isFirst = ! StringUtil.equals(prevItem.getFormattedBiddate(), biddate);
			}

			textViewDate.setVisibility(isFirst ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}

	protected class PriceAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {

		////////////////////////////////////////////////////////////////////////////////
		// 25 Lifecycles
		////////////////////////////////////////////////////////////////////////////////

		public PriceAdapter() {
			// ArrayAdapter holds priceItems by reference, so additions made in loadData appear
			// after notifyDataSetChanged.
			super(PriceFragment.this.getContext(), 0, priceItems);
		}

		////////////////////////////////////////////////////////////////////////////////
		// 55 ArrayAdapter Overriding Methods
		////////////////////////////////////////////////////////////////////////////////

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Detailed row layout; the fragment uses the PriceSimpleAdapter subclass, which
			// replaces this getView.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.view_okdab_price_item, null);
			}

			TextView textViewDate = convertView.findViewById(R.id.textViewDate);
			TextView textViewDetail = convertView.findViewById(R.id.textViewDetail);

			MafraPrice item = (MafraPrice) getItem(position);

			textViewDate.setText(String.format(getString(R.string.main_okdab_biddatetime_format), item.formattedBiddatetime()));

			List<String> contents = new ArrayList<>();

			// One line each for market and company, origin, grade, standard with quantity, and
			// prices, joined with newlines.
			contents.add(item.marketname + " - " + item.coname);

			contents.add(item.sanji);
			contents.add(String.format(getString(R.string.main_mafra_price_grade_format), item.grade));

			String standard = "";

			if (item.bundlequantity > 0) {
				standard += item.bundlequantity + " ";
			}

			standard += item.standard;
			standard += "(" + String.format(getString(R.string.main_mafra_quantity_format), StringUtil.formatUSNumber(item.quantity)) + ")";

			contents.add(standard);

			contents.add(String.format(getString(R.string.main_okdab_price_format),
					StringUtil.formatUSNumber(item.price), StringUtil.formatUSNumber((int) item.kgprice)));

			textViewDetail.setText(StringUtil.join(contents, "\n"));

			return convertView;
		}

		////////////////////////////////////////////////////////////////////////////////
		// 70 Accessory Classes & Delegate Implementations
		////////////////////////////////////////////////////////////////////////////////

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// No paging before the first page has rows; the first page comes from loadData(true).
			if (getCount() == 0) {
				return;
			}

			// Loads the next page when the last visible row is within 20 rows of the end. With 65
			// rows and 10 visible, a first visible row of 35 gives 35 + 10 + 20 = 65 ≥ 65.
			// loadData ignores repeats while a request runs or after the last page.
			boolean willReload = (firstVisibleItem + visibleItemCount + 20 >= totalItemCount);

			if (willReload) {
				loadData(false);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	/**
	 * The builder is also the dialog's multi-choice listener, so the ticked positions live on the
	 * builder where showCheckAlert reads them.
	 */
	private class CheckAlertDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnMultiChoiceClickListener {
		/**
		 * A set ignores repeated ticks of the same position; preselected positions are added in
		 * showCheckAlert before the dialog shows.
		 */
		public Set<Integer> selectedPositions = new LinkedHashSet<>();

		public CheckAlertDialogBuilder(Context context) {
			super(context);
		}

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if (isChecked) {
				selectedPositions.add(which);
			} else {
				selectedPositions.remove(which);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// 85 Static Methods
	////////////////////////////////////////////////////////////////////////////////

	public static final int getTitleResId() {
		return R.string.price_list;
	}
}
