/*
 * Shows search results for the phone layout in a web page, and can add a second business tab page
 * beside it when an event asks for one. onCreateView registers for events, creates the search web
 * view, Base64-encodes the fragment's ref and extra query arguments, and sets up a one-page pager.
 * onActivityCreated then loads the configured search page with those params. A SearchTabItem event
 * delivered through loadSearchTab switches the pager to two pages. New search text or a back press
 * returns it to search-only mode. mShowState records the current mode, and mViews holds the page
 * views that receive onStart, onStop and destroy calls.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.OriginalViewPager;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchTabItem;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import java.util.ArrayList;
import java.util.List;

import miuix.animation.IVisibleStyle;
import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 展示搜索结果页面
 */
public class SearchFragmentPhoneH5 extends CommonSearchFragment implements BaseActivity.OnBackListener {

	/**
	 * Query parameter names that showSearchTab strips from the business tab URL before loading it.
	 */
	private static final String A_HIDE = "a_hide";
	private static final String S_LAYOUT_AS_HIDE = "s_layoutAsHide";
	/**
	 * Page views indexed by pager position; onCreateView puts the search web view at index 0, and
	 * instantiateItem also inserts each page it creates at its position.
	 */
	private List<View> mViews = new ArrayList<View>(2);
	private LayoutInflater mInflater;

	private SearchWebView mSearchWebView;
	private RelativeLayout mSearchRootView;
	private CommonViewPager mSearchPager;
	private WebViewPagerAdapter adapter;
	private BaseActivity mActivity;
	private boolean mShowBusinessTab;
	/**
	 * Business tab URL and title, overwritten by initSearchTabData on each tab event; getPageTitle
	 * returns mSearchTabTitle for page 1.
	 */
	private String mSearchTabUrl;
	private String mSearchTabTitle = "";
	/**
	 * Title of page 0; empty until showSearchTab reads it from resources.
	 */
	private String mSearchViewTitle = "";
	/**
	 * Keys read from the SearchTabItem JSON: loadSearchTab reads the flag and info object, and
	 * initSearchTabData reads url and title from that object.
	 */
	private static final String JSON_SHOW_BUSINESS_TAB_FLAG = "showBusinessTab";
	private static final String JSON_BUSINESS_TAB_INFO = "businessTabInfo";
	private static final String JSON_BUSINESS_TAB_URL = "url";
	private static final String JSON_BUSINESS_TAB_TITLE = "title";

	/**
	 * Values of mShowState; it stays NONE only until initSearchView sets SEARCH during
	 * onCreateView.
	 */
	private static final int SHOW_STATE_SEARCH = 0;
	private static final int SHOW_STATE_TAB = 1;
	private static final int SHOW_STATE_NONE = -1;
	/**
	 * Analytics "type" values; INIT is the only type reported even when the from and to indexes
	 * are equal.
	 */
	private static final String TYPE_CLICK_TAB = "clickTab";
	private static final String TYPE_SCROLL = "scroll";
	private static final String TYPE_INIT = "init";
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private String mSearchKeyWord;
	/**
	 * Position selected last, sent as fromIndex in the next page-switch report.
	 */
	private int prePageIndex = 0;
	private int mShowState = SHOW_STATE_NONE;
	/**
	 * Created on the first successful showSearchTab and reused for later tabs.
	 */
	private SearchTabWebView mSearchTabWebView;

	/**
	 * Needs a non-null arguments bundle and container. The event bus registration made here is
	 * undone in onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EventBusWrapper.register(this);
		mInflater = inflater;
		mSearchRootView = (RelativeLayout) mInflater.inflate(R.layout.search_h5, null);
		DarkUtils.adaptDarkBackground(mSearchRootView);
		mSearchWebView = new SearchWebView(container.getContext(), null);
		mSearchWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mViews.add(0, mSearchWebView);
		initUrlParamers();
		initSearchView();
		return mSearchRootView;
	}

	private SearchTabWebView createSearchTabWebView() {
		SearchTabWebView webView = new SearchTabWebView(mActivity);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return webView;
	}

	/**
	 * optString yields "" for a missing key, so this returns true only when both url and title are
	 * non-empty. The fields are overwritten either way.
	 */
	private boolean initSearchTabData(JSONObject businessTabInfo) {
		mSearchTabUrl = businessTabInfo.optString(JSON_BUSINESS_TAB_URL);
		mSearchTabTitle = businessTabInfo.optString(JSON_BUSINESS_TAB_TITLE);
		if (!TextUtils.isEmpty(mSearchTabUrl) && !TextUtils.isEmpty(mSearchTabTitle)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts in one-page mode with swiping off, so only the search page is reachable until a
	 * business tab arrives.
	 */
	private void initSearchView() {
		initViewPager();
		adapter.setOnlyShowSearch(true);
		adapter.notifyDataSetChanged();
		mSearchPager.setSwipeEnabled(false);
		mPagerSlidingTabStrip.notifyDataSetChanged();
		mSearchPager.setCurrentItem(0);
		mShowState = SHOW_STATE_SEARCH;
	}

	private String mSearchUrlEncodeParams;

	/**
	 * Builds a JSON object with the ref and extra_query_params arguments (org.json drops a key
	 * whose value is null) and Base64-encodes its text. The result is sent as the "params" query
	 * value on both the search page URL and the tab URL.
	 */
	private void initUrlParamers() {
		Bundle args = getArguments();
		String ref = args.getString("ref");
		String extraQueryParams = args.getString("extra_query_params");
		JSONObject paramers = new JSONObject();
		try {
			paramers.put("ref", ref);
			paramers.put("extra_query_params", extraQueryParams);
		} catch (Exception e) {
			Log.d("SearchFragment", e.getMessage(), e);
		}
		mSearchUrlEncodeParams = Coder.encodeBase64(paramers.toString());
	}

	@SuppressLint("RestrictedApi")
	private void initViewPager() {
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) mSearchRootView
				.findViewById(R.id.pager_sliding_tab);
		mSearchPager = (CommonViewPager) mSearchRootView.findViewById(R.id.web_pager);
		// A limit of 2 keeps both pages alive when the user switches between them.
		mSearchPager.setOffscreenPageLimit(2);
		mSearchPager.setSwipeEnabled(true);
		if (adapter == null) {
			adapter = new WebViewPagerAdapter();
		}
		if (mSearchPager != null && mPagerSlidingTabStrip != null) {
			mSearchPager.setAdapter(adapter);
			// Records whether a selection came from the user dragging, so the report can tell a
			// swipe from a tab click.
			mSearchPager.setOnPageChangeListener(new OriginalViewPager.OnPageChangeListener() {
				private boolean manualDragging;
				@Override
				public void onPageScrollStateChanged(final int state) {
					// Settling leaves the flag unchanged, so a swipe that settles on a new page is
					// still reported as a scroll.
					switch (state) {
						// idle
						case 0:
							manualDragging = false;
							break;
						// dragging
						case 1:
							manualDragging = true;
							break;
						default:
							break;
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Example: dragging from page 0 to page 1 reports "scroll" with fromIndex 0,
					// toIndex 1 and orientation 1. Choosing page 1 without a drag reports
					// "clickTab".
					reportPageSelected(manualDragging ? TYPE_SCROLL : TYPE_CLICK_TAB, prePageIndex, position);
					prePageIndex = position;
					// Calls onStart on the web view whose index matches the newly selected page.
					for (int i = 0; i < mViews.size(); i++) {
						View view = mViews.get(i);
						if (view instanceof BaseSearchWebView) {
							BaseSearchWebView webView = (BaseSearchWebView) view;
							if (i == position) {
								if (TextUtils.isEmpty(mSearchTabUrl)) {
									webView.onStart();
								} else {
									webView.onStart();
								}
							}
						}
					}
				}
			});
			mPagerSlidingTabStrip.setViewPager(mSearchPager);
			// 默认显示第一页
			mSearchPager.setCurrentItem(0);
		}
	}

	/**
	 * Skips reselection of the same page, except for the init report that showSearchTab sends with
	 * 0 and 0. Orientation is 1 only when moving to a higher index, so init reports 0.
	 */
	private void reportPageSelected(String type, int fromIndex, int toIndex) {
		if (fromIndex == toIndex && !TYPE_INIT.equals(type)) {
			return;
		}
		AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "pagerTabSwitch_search_tab", AnalyticParams.commonParams()
				.add("type", type)
				.add("keyword", mSearchKeyWord)
				.addExt("orientation", fromIndex < toIndex ? 1 : 0)
				.addExt("fromTag", "")
				.addExt("toTag", "")
				.addExt("fromIndex", fromIndex)
				.addExt("toIndex", toIndex)
		);
	}

	/**
	 * Page-view event for the business tab; showSearchTab sends it only when the tab web view
	 * reports that it started a load.
	 */
	private void reportPageShow() {
		AnalyticsUtils.trackEvent("MARKET_STAT_PV", "pagerTabSwitch_search_page2", AnalyticParams.commonParams()
				.add("keyword", mSearchKeyWord)
				.add("pageRef", getPageRef())
		);
	}

	/**
	 * Page 0 is the search web view and page 1 the business tab web view. getCount returns 1 or 2
	 * depending on showSearchOnly, which the fragment switches between modes.
	 */
	class WebViewPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

		private boolean showSearchOnly = true;

		public void setOnlyShowSearch(boolean is) {
			showSearchOnly = is;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages past 0 need mActivity, which is set in onActivityCreated; without it the call
			// falls through to the PagerAdapter default.
			if (position == 0) {
				container.addView(mSearchWebView);
				mViews.add(position, mSearchWebView);
				return mSearchWebView;
			} else if (mActivity != null) {
				mViews.add(position, mSearchTabWebView);
				container.addView(mSearchTabWebView);
				return mSearchTabWebView;
			} else {
				return super.instantiateItem(container, position);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself, so matching is by identity.
			return object instanceof View && view == object;
		}

		@Override
		public int getCount() {
			return showSearchOnly ? 1 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return mSearchViewTitle;
			} else {
				return mSearchTabTitle;
			}
		}

		/**
		 * Detaches the page from the pager, takes it out of mViews and destroys its web view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			View view = mViews.remove(position);
			if (view instanceof SearchWebView) {
				((SearchWebView) view).destroy();
			} else if (view instanceof SearchTabWebView) {
				((SearchTabWebView) view).destroy();
			}
			mViews.remove(view);
		}
	}

	/**
	 * Keeps the keyword for the analytics events, then passes the query, with the market type and
	 * name from the base class, to the search web view.
	 */
	@Override
	public void onSearch(SearchQuery query) {
		mSearchKeyWord = query.getKeyword();
		mSearchWebView.search(query, mMarketType, mMarketName);
	}

	/**
	 * The search page always gets the new text. Any edit made while the tab is shown also drops
	 * back to search-only mode.
	 */
	@Override
	public void onSearchTextChanged(String text) {
		mSearchWebView.onSearchTextChange(text);
		if (mShowState == SHOW_STATE_TAB) {
			showSearchView();
		}
	}

	/**
	 * Cuts the pager back to one page, turns swiping off and jumps to page 0 without animation.
	 * Later text changes or back presses then leave the pager alone.
	 */
	@SuppressLint("RestrictedApi")
	private void showSearchView() {
		adapter.setOnlyShowSearch(true);
		adapter.notifyDataSetChanged();
		mSearchPager.setSwipeEnabled(false);
		mSearchPager.setCurrentItem(0, false);
		ThreadUtils.runOnMainThread(() -> {
			IVisibleStyle style = Folme.useAt(new View[]{}).visible();
			style.setShow();
			style.hide();
		});
		mShowState = SHOW_STATE_SEARCH;
	}

	/**
	 * Returns early unless the info has both a url and a title. Otherwise it turns on two pages
	 * and swiping, loads the tab page, and sends a page-view report when a load starts and an init
	 * page-switch report.
	 */
	private void showSearchTab(JSONObject serchTabInfo) {
		if (!initSearchTabData(serchTabInfo)) {
			return;
		}
		if (mSearchTabWebView == null) {
			mSearchTabWebView = createSearchTabWebView();
		}
		initSearchTabData(serchTabInfo);
		// mActivity is read without a null check here, so this relies on onActivityCreated having
		// run first.
		mSearchViewTitle = mActivity.getResources().getString(R.string.search_tab_title);
		adapter.setOnlyShowSearch(false);
		adapter.notifyDataSetChanged();
		mSearchPager.setSwipeEnabled(true);
		mPagerSlidingTabStrip.notifyDataSetChanged();
		mSearchPager.setCurrentItem(0);
		// Stays empty when the tab URL resolves to an empty string, and in that case the empty
		// string is what loadUrlIfNeed receives.
		String searchTagUrl = "";
		String resolvedUrl = WebResourceManager.getManager().getResolvedUrl(mSearchTabUrl);
		if (!TextUtils.isEmpty(resolvedUrl)) {
			// Adds the encoded params, then strips the a_hide and s_layoutAsHide parameters if the
			// resolved URL carries them.
			searchTagUrl = UriUtils.appendParameter(resolvedUrl, "params", mSearchUrlEncodeParams);
			searchTagUrl = UriUtils.removeParameter(searchTagUrl, A_HIDE);
			searchTagUrl = UriUtils.removeParameter(searchTagUrl, S_LAYOUT_AS_HIDE);
		}
		if (mSearchTabWebView.loadUrlIfNeed(true, searchTagUrl)) {
			reportPageShow();
		}

		ThreadUtils.runOnMainThread(() -> {
			IVisibleStyle style = Folme.useAt(new View[]{}).visible();
			style.setHide();
			style.show(new AnimConfig[0]);
		});

		// Set last, so onBackPressed and onSearchTextChanged only treat the fragment as in tab
		// mode once the tab setup has run.
		mShowState = SHOW_STATE_TAB;
		reportPageSelected(TYPE_INIT, 0, 0);
	}

	/**
	 * Destroys every web view page and empties mViews before the base class teardown runs.
	 */
	@Override
	public void handleOnDestroy() {
		for (int i = 0; i < mViews.size(); i++) {
			View view = mViews.get(i);
			if (view instanceof BaseSearchWebView) {
				BaseSearchWebView webView = (BaseSearchWebView) view;
				webView.destroy();
			}
		}
		mViews.clear();
		super.handleOnDestroy();
	}

	/**
	 * Passes the fragment's start to each web view page held in mViews.
	 */
	@Override
	public void onStart() {
		super.onStart();
		for (int i = 0; i < mViews.size(); i++) {
			View view = mViews.get(i);
			if (view instanceof BaseSearchWebView) {
				BaseSearchWebView webView = (BaseSearchWebView) view;
				webView.onStart();
			}
		}
	}

	/**
	 * Passes the fragment's stop to each web view page held in mViews.
	 */
	@Override
	public void onStop() {
		super.onStop();
		for (int i = 0; i < mViews.size(); i++) {
			View view = mViews.get(i);
			if (view instanceof BaseSearchWebView) {
				BaseSearchWebView webView = (BaseSearchWebView) view;
				webView.onStop();
			}
		}
	}

	/**
	 * Returns null because this layout has no separate result panel view; the results are shown
	 * inside the web view page.
	 */
	@Override
	public View getSearchResultPanel() {
		return null;
	}

	/**
	 * Registers for back presses and loads the configured search URL with "?params=" and the
	 * encoded arguments appended as plain text. Nothing is loaded when the page config has no
	 * search URL.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		if (mActivity != null) {
			mActivity.addLastOnBackPressedListener(this);
		}
		String searchUrl = getPageConfig().searchUrl;
		if (TextUtils.isEmpty(searchUrl)) {
			return;
		}
		if (mSearchWebView != null) {
			mSearchWebView.loadUrl(WebResourceManager.getManager().getResolvedUrl(searchUrl) + "?params=" + mSearchUrlEncodeParams);
		}
	}

	/**
	 * In tab mode a back press returns to the search page and is consumed. Otherwise false lets
	 * the activity handle it.
	 */
	@Override
	public boolean onBackPressed() {
		if (mShowState == SHOW_STATE_TAB) {
			showSearchView();
			return true;
		}
		return false;
	}

	/**
	 * Delivered on the main thread. optBoolean treats a missing flag as false, so the tab appears
	 * only when the flag is true and the info object is present.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void loadSearchTab(SearchTabItem item) {
		if (item == null) {
			Log.w("SearchFragment", "loadSearchTab SearchTabItem == null");
			return;
		}
		JSONObject json = item.getJson();
		Log.i("SearchFragment", "loadSearchTab " + (json == null ? "NULL" : json.toString()));
		if (json == null) {
			return;
		}
		mShowBusinessTab = json.optBoolean(JSON_SHOW_BUSINESS_TAB_FLAG);
		JSONObject businessTabInfo = json.optJSONObject(JSON_BUSINESS_TAB_INFO);
		if (mShowBusinessTab && businessTabInfo != null) {
			showSearchTab(businessTabInfo);
		}
	}

	/**
	 * Undoes the registration made in onCreateView, so no tab events reach a fragment whose view
	 * is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBusWrapper.unregister(this);
	}
}
