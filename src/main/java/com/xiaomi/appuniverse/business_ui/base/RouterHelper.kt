/*
 * Routes navigation between activities and fragments through ARouterWrapper, carrying page and
 * search state in Bundle extras. Callers use the start methods to launch a router path;
 * initActivityBaseExtra first stamps the Bundle with the source activity's referral and landing
 * data. The search helpers (back to results, guide, sug, result) rebuild a Bundle from the current
 * intent's extras and data-URI query, then route to the search activity with a fragment path in
 * "routerFragmentUrl". On the receiving side, handleIntent reads that path, finds or builds the
 * fragment, hides or removes the current one and adds or shows the target in one transaction,
 * keeping SearchResultHelper's result list in step.
 */
package com.xiaomi.appuniverse.business_ui.base

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragmentWithTab
import com.xiaomi.appuniverse.business_ui.search.SearchResultHelper
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.ARouterWrapper
import com.xiaomi.appuniverse.data.LanguageManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.IActivity
import com.xiaomi.appuniverse.ui.SingleTabActivity
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.LandingPageInfo
import com.xiaomi.appuniverse.util.TextUtils

object RouterHelper {
    /**
     * Places the fragment in the container id taken from the intent's "fragmentContainerId" extra,
     * or android.R.id.content if that extra is absent, and tags it with its router path so that
     * getFragment can find it again later. Does nothing if the activity has no intent.
     */
    private fun addFragment(
        baseActivity: BaseActivity, fragmentTransaction: FragmentTransaction,
        targetFragment: BaseFragment, targetFragmentName: String
    ) {
        val baseActivityIntent = baseActivity.intent ?: return
        fragmentTransaction.add(baseActivityIntent.getIntExtra("fragmentContainerId", android.R.id.content), targetFragment, targetFragmentName)
        SearchResultHelper.getInstance().addSearchResultFragment(
            targetFragment,
            baseActivityIntent.getParcelableExtra("searchQuery"),
            fragmentTransaction
        )
    }

    /**
     * Reuses a fragment already in the manager under this tag; otherwise builds a new one. A
     * router result that is not a Fragment yields null, which handleIntent then ignores.
     */
    private fun getFragment(baseActivity: BaseActivity, targetFragmentName: String): Fragment? {
        var fragment: Fragment? = baseActivity.supportFragmentManager.findFragmentByTag(targetFragmentName)
        if (fragment == null) {
            // Names that SearchResultHelper treats as new search results are built directly,
            // without going through the router.
            fragment = if (SearchResultHelper.isNewSearchResultFragment(targetFragmentName)) {
                NativeSearchResultFragmentWithTab()
            } else {
                ARouterWrapper.getInstance().build(targetFragmentName).navigation() as? Fragment
            }
        }
        return fragment
    }

    /**
     * Fills the caller's Bundle, or a new one if it is null, with the source activity's pageRef,
     * sourcePackage and referer, so the opened page knows where it came from.
     */
    private fun initActivityBaseExtra(sourceActivity: IActivity<*>?, extra: Bundle?): Bundle {
        var baseBundle = extra
        if (baseBundle == null) {
            baseBundle = Bundle()
        }
        if (sourceActivity != null) {
            baseBundle.putString("pageRef", sourceActivity.pageRef)
            baseBundle.putString("sourcePackage", sourceActivity.sourcePackage)
            baseBundle.putString("startFrom", sourceActivity.onCreateActivityReferer())
            //针对由landing破圈的Activity，我们需要将相关信息同步给新的Activity
            if (LandingPageInfo.isLandingActivityValid(sourceActivity.javaClass) && ActivityMonitor.isActive(sourceActivity as Activity)) {
                baseBundle.putString("landingActivity", sourceActivity.landingPageInfo.landingActivity)
                baseBundle.putString(
                    "landingActivityInstanceId",
                    sourceActivity.landingPageInfo.landingActivityInstanceId
                )
                baseBundle.putString("landingPage", sourceActivity.landingPageInfo.landingPage)
            }
        }
        // Written only when the caller has not set this key and the app language differs from the
        // system language; a value supplied by the caller is kept.
        if (!baseBundle.containsKey(":miui:starting_window_label") && !LanguageManager.get().hasSameLanguageWithSystem()) {
            baseBundle.putString(":miui:starting_window_label", "")
        }
        return baseBundle
    }

    /**
     * Takes the visible fragment out of view before the target is shown. If the activity has no
     * current fragment, nothing is hidden and a SingleTabActivity's current fragment is not
     * updated.
     */
    private fun setCurrentFragment(baseActivity: BaseActivity, fragmentTransaction: FragmentTransaction, targetFragment: BaseFragment) {
        val recentVisibleFragment = baseActivity.currentFragment
        if (recentVisibleFragment != null) {
            val baseActivityIntent = baseActivity.intent
            // When going back to a result page, the current fragment is removed through
            // SearchResultHelper rather than hidden, so it is not kept in the stack.
            if (baseActivityIntent != null && baseActivityIntent.getBooleanExtra("isBackResultFragment", false)) {
                SearchResultHelper.getInstance().removeNewSearchResultFragment(
                    fragmentTransaction, recentVisibleFragment
                )
            } else {
                fragmentTransaction.hide(recentVisibleFragment)
            }
            if (baseActivity is SingleTabActivity<*>) {
                @Suppress("UNCHECKED_CAST")
                (baseActivity as SingleTabActivity<BaseFragment>).setCurrentFragment(targetFragment)
            }
        }
    }

    /**
     * Reopens the most recent search result from SearchResultHelper. The fragment path is that
     * record's fragment tag, so handleIntent's tag lookup returns the existing instance instead of
     * building a new one.
     */
    fun backSearchResultPage(iNativeContext: INativeFragmentContext<BaseFragment>) {
        val uiContext = iNativeContext.uiContext
        val uri = uiContext.context()
        val sourceIntent = uri?.intent
        val queryParams = sourceIntent?.extras ?: Bundle()
        val topResultRecord = SearchResultHelper.getInstance().getBackSearchResult()
        val dataUri = sourceIntent?.data
        if (dataUri != null) {
            // Query parameters from the data URI overwrite extras with the same name, e.g. an
            // extra keyword "a" with URI "?keyword=b" leaves "b".
            for (name in dataUri.queryParameterNames) {
                queryParams.putString(name, dataUri.getQueryParameter(name))
            }
        }
        queryParams.putBoolean("isBackResultFragment", true)
        queryParams.putString("keyword", topResultRecord?.searchQuery?.keyword)
        queryParams.putParcelable("searchQuery", topResultRecord?.searchQuery)
        // With no recorded result, the keyword and searchQuery are put as null and the generic
        // result path is used.
        startFragmentByRouter(
            uiContext,
            "/h52native/search",
            topResultRecord?.baseFragment?.tag ?: "/h52native/search/Result",
            queryParams
        )
    }

    fun getFragmentClassByTabUrl(fragmentUrl: String): Class<out BaseFragment?>? {
        val target = ARouterWrapper.getInstance().build("/h52native/home/Suggest/index").navigation()
        return if (target is BaseFragment) {
            target.javaClass
        } else {
            null
        }
    }

    /**
     * Opens the search guide page with the current intent's parameters, but without any query.
     */
    fun gotoSearchGuidePage(iNativeContext: INativeFragmentContext<BaseFragment>) {
        val uiContext = iNativeContext.uiContext
        val uri = uiContext.context()
        val sourceIntent = uri?.intent
        val queryParams = sourceIntent?.extras ?: Bundle()
        val dataUri = sourceIntent?.data
        if (dataUri != null) {
            for (name in dataUri.queryParameterNames) {
                queryParams.putString(name, dataUri.getQueryParameter(name))
            }
        }
        queryParams.putBoolean("external", false)
        // Removing every keyword and query key makes the guide open empty, and dropping the back
        // flag makes the current fragment be hidden, not removed.
        queryParams.remove("keyword")
        queryParams.remove("searchString")
        queryParams.remove("q")
        queryParams.remove("searchQuery")
        queryParams.remove("isBackResultFragment")
        startFragmentByRouter(
            uiContext,
            "/h52native/search",
            "/h52native/search/Guide",
            queryParams
        )
    }

    /**
     * Opens a fresh result page for the given keyword and query, carrying over the current
     * intent's extras and URI parameters.
     */
    fun gotoSearchResultPage(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        keyword: String,
        searchQuery: SearchQuery
    ) {
        val uiContext = iNativeContext.uiContext
        val uri = uiContext.context()
        val sourceIntent = uri?.intent
        val queryParams = sourceIntent?.extras ?: Bundle()
        val dataUri = sourceIntent?.data
        if (dataUri != null) {
            for (name in dataUri.queryParameterNames) {
                queryParams.putString(name, dataUri.getQueryParameter(name))
            }
        }
        // Set to false explicitly, because the copied extras may still hold true from an earlier
        // back navigation.
        queryParams.putBoolean("isBackResultFragment", false)
        queryParams.putString("keyword", keyword)
        queryParams.putParcelable("searchQuery", searchQuery)
        startFragmentByRouter(
            uiContext,
            "/h52native/search",
            "/h52native/search/Result",
            queryParams
        )
    }

    /**
     * Opens the suggestion page for a keyword as it is typed; the stored searchQuery and back flag
     * are dropped so stale results are not carried along.
     */
    fun gotoSearchSugPage(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        keyword: String
    ) {
        val uiContext = iNativeContext.uiContext
        val uri = uiContext.context()
        val sourceIntent = uri?.intent
        val queryParams = sourceIntent?.extras ?: Bundle()
        val dataUri = sourceIntent?.data
        if (dataUri != null) {
            for (name in dataUri.queryParameterNames) {
                queryParams.putString(name, dataUri.getQueryParameter(name))
            }
        }
        queryParams.putBoolean("external", false)
        queryParams.putString("keyword", keyword)
        queryParams.remove("searchQuery")
        queryParams.remove("isBackResultFragment")
        startFragmentByRouter(
            uiContext,
            "/h52native/search",
            "/h52native/search/Sug",
            queryParams
        )
    }

    /**
     * Called by an activity to show the fragment named in its intent; an empty name, or a fragment
     * that is not a BaseFragment, leaves the screen unchanged. The search list update, hiding of
     * the current fragment and add or show all go into one transaction, committed last.
     */
    @SuppressLint("CommitTransaction")
    fun handleIntent(activity: BaseActivity) {
        val baseActivityIntent = activity.intent
        val fragmentName = baseActivityIntent?.getStringExtra("routerFragmentUrl")
        if (!TextUtils.isEmpty(fragmentName)) {
            val fragment = getFragment(activity, fragmentName!!)
            if (fragment is BaseFragment) {
                val targetFragment = fragment
                val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
                SearchResultHelper.getInstance().updateSearchResultList(
                    fragmentName, activity.intent?.getParcelableExtra("searchQuery"), fragmentTransaction
                )
                setCurrentFragment(activity, fragmentTransaction, targetFragment)
                // A fragment found by tag is already added and only needs to be shown again; a
                // newly built one must be added first.
                if (!targetFragment.isAdded) {
                    addFragment(activity, fragmentTransaction, targetFragment, fragmentName)
                } else {
                    fragmentTransaction.show(targetFragment)
                }
                fragmentTransaction.commit()
            }
        }
    }

    /**
     * Launches the activity at a router URL with the base extras added. An empty URL returns
     * without navigating.
     */
    fun startActivityByRouter(
        uiContext: UIContext<BaseActivity>?,
        pageRefInfo: RefInfo,
        activityRouterUrl: String,
        extra: Bundle? = null
    ) {
        if (TextUtils.isEmpty(activityRouterUrl)) {
            return
        }
        // The context must be a BaseActivity or null; null skips the source-activity extras.
        val curActivity = uiContext?.context() as BaseActivity?
        val extraBundle = initActivityBaseExtra(curActivity, extra)
        val sourceUri = Uri.parse(activityRouterUrl)
        ARouterWrapper.getInstance().build(sourceUri).with(extraBundle).navigation()
    }

    /**
     * Launches the activity at activityRouterUrl and tells it, through "routerFragmentUrl", which
     * fragment handleIntent should show. Both URLs must be non-empty, otherwise nothing happens.
     */
    fun startFragmentByRouter(
        uiContext: UIContext<BaseActivity>?,
        activityRouterUrl: String,
        fragmentRouterUrl: String,
        extra: Bundle? = null
    ) {
        if (TextUtils.isEmpty(activityRouterUrl) || TextUtils.isEmpty(fragmentRouterUrl)) {
            return
        }
        val sourceUri = Uri.parse(activityRouterUrl)
        val curActivity = uiContext?.context() as BaseActivity?
        val extraBundle = initActivityBaseExtra(curActivity, extra)
        extraBundle.putString("routerFragmentUrl", fragmentRouterUrl)
        ARouterWrapper.getInstance().build(sourceUri).withString("routerFragmentUrl", fragmentRouterUrl).with(extraBundle)
            .navigation()
    }
}
