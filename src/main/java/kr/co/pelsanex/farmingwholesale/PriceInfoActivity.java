/*
 * Shows price information for one species, received as a Parcelable extra, in three swipeable
 * tabs, and records that species as recently viewed. onCreate sets up a pager adapter that hands
 * the species to each tab's fragment, restores the last selected tab from shared preferences, and
 * installs a listener that saves every new selection. Fragments report messages through
 * toastFromFragment. A message meant for a hidden tab is queued with its tab index and shown by
 * dequeueToast once that tab is selected. The positions in indexOfFragmentClass, getPageTitle and
 * getItem must stay in step.
 */
package kr.co.pelsanex.farmingwholesale;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;
import kr.co.pelsanex.farmingwholesale.pricefragment.MarketAveragePriceChartFragment;
import kr.co.pelsanex.farmingwholesale.pricefragment.MarketAveragePriceFragment;
import kr.co.pelsanex.farmingwholesale.pricefragment.PriceFragment;
import kr.co.pelsanex.farmingwholesale.pricefragment.SuperPriceFragment;

public class PriceInfoActivity extends AdActivity {
	private TabLayout tabLayout;
	private ViewPager viewPager;

	private PriceInfoPagerAdapter pagerAdapter;
	private Spcies spcies;

	@Override
	protected String getAdfitAdUnitId() {
		return getString(R.string.adfit_ad_unit_id_sub);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		spcies = intent.getParcelableExtra(S.EXTRA_KEY_SPCIES);

		WholesaleManager.saveRecentSpcies(mActivity, spcies);
		setTitle(spcies.getName());
		setContentView(R.layout.activity_price_info);

		tabLayout = findViewById(R.id.tabLayout);
		viewPager = findViewById(R.id.viewPager);

		pagerAdapter = new PriceInfoPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		tabLayout.setupWithViewPager(viewPager);

		// One saved tab index serves every species, so any species opens on the tab chosen last.
		// It defaults to 0 when nothing is stored.
		SharedPreferences preferences = getSharedPreferences(S.TAG, MODE_PRIVATE);
		int currentItem = preferences.getInt(S.PREF_KEY_PRICE_INFO_VIEW_PAGER_CURRENT_ITEM, 0);

		// The listener is added before setCurrentItem, so a page change caused by restoring the
		// saved index is also saved and flushes queued toasts.
		viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
		viewPager.setCurrentItem(currentItem);
		// ViewPager fires onPageSelected only when the item changes, so restoring index 0 on a new
		// pager would not reach the listener. Posting runs it once, on a later turn of the main
		// thread, for whichever page is current.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				viewPagerPageChangeListener.onPageSelected(viewPager.getCurrentItem());
			}
		});

		loadNextAd();
	}

	private class PriceInfoPagerAdapter extends FragmentPagerAdapter {
		public PriceInfoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Maps a fragment class to the position where getItem builds it, so toastFromFragment can
		 * compare it with the current item. Any other class yields -1.
		 */
		public int indexOfFragmentClass(Class fragmentClass) {
			if (fragmentClass.equals(MarketAveragePriceFragment.class)) {
				return 0;
			} else if (fragmentClass.equals(MarketAveragePriceChartFragment.class)) {
				return 1;
			} else if (fragmentClass.equals(PriceFragment.class)) {
				return 2;
			} else {
				return -1;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(MarketAveragePriceFragment.getTitleResId());
				case 1:
					return getString(MarketAveragePriceChartFragment.getTitleResId());
				case 2:
					return getString(PriceFragment.getTitleResId());
				default:
					return "";
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment gets the activity's species through its field. FragmentPagerAdapter
			// calls this only when it holds no fragment for the position, so a tab's first
			// instance is reused afterwards.
			switch (position) {
				case 0:
					MarketAveragePriceFragment marketAveragePriceFragment = new MarketAveragePriceFragment();
					marketAveragePriceFragment.spcies = spcies;
					return marketAveragePriceFragment;
				case 1:
					MarketAveragePriceChartFragment marketAveragePriceChartFragment = new MarketAveragePriceChartFragment();
					marketAveragePriceChartFragment.spcies = spcies;
					return marketAveragePriceChartFragment;
				case 2:
					PriceFragment priceFragment = new PriceFragment();
					priceFragment.spcies = spcies;
					return priceFragment;
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			SharedPreferences preferences = getSharedPreferences(S.TAG, Activity.MODE_PRIVATE);
			preferences.edit().putInt(S.PREF_KEY_PRICE_INFO_VIEW_PAGER_CURRENT_ITEM, position).apply();

			dequeueToast();
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Each entry is an Object array holding the target tab index (a boxed Integer) and the message
	 * text.
	 */
	private List toastQueue = new ArrayList();

	/**
	 * A message from the visible tab shows at once, one from another known tab waits in
	 * toastQueue, and one whose class maps to -1 is dropped. Example: the chart fragment (index 1)
	 * reports while tab 0 is shown, so the pair {1, message} is queued.
	 */
	public void toastFromFragment(SuperPriceFragment fragment, final String message) {
		int fragmentIndex = pagerAdapter.indexOfFragmentClass(fragment.getClass());

		if (fragmentIndex == viewPager.getCurrentItem()) {
			toast(message);
		} else if (fragmentIndex >= 0) {
			toastQueue.add(new Object[] { fragmentIndex, message });
		}
	}

	public void dequeueToast() {
		final int currentItem = viewPager.getCurrentItem();
		// Walking from the end lets remove(i) run without shifting the entries still to be
		// visited. As a result, several messages queued for one tab show newest first.
		for (int i = toastQueue.size() - 1; i >= 0; i--) {
			Object[] queueItem = (Object[]) toastQueue.get(i);
			int fragmentIndex = (int) queueItem[0];
			String message = (String) queueItem[1];
			if (fragmentIndex == currentItem) {
				toast(message);
				toastQueue.remove(i);
			}
		}
	}
}
