/*
 * Shows search suggestions for the word being typed, requesting them from the "search/suggestV2"
 * API and refreshing the page through a throttled RxJava stream. Text changes enter through
 * onSearchTextChanged, which either routes to the guide page for an empty word or pushes into
 * publishSubject. The throttled stream then posts refreshPage to the main thread, and the request
 * parameters are built from the current word in getRequestParams. Confirming a search records the
 * word among recent keys, sets the home status flags and opens the result page. The subscription
 * is made when the fragment is constructed and is torn down in onDestroy.
 */
package com.xiaomi.appuniverse.business_ui.search

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.alibaba.android.arouter.facade.annotation.Route
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.RouterHelper
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

@Route(path = "/h52native/search/Sug")
class NativeSearchSugFragment : NativeBaseSearchFragment() {

    /**
     * Feeds the throttled stream: every emission can queue a page refresh, and only completing it
     * in onDestroy ends the stream.
     */
    private val publishSubject: PublishSubject<String> = PublishSubject.create()
    private val consumer: Consumer<in String> = Consumer {
        Log.d(TAG, "accept  = $it")
        // The value is only logged here. throttleLast emits on RxJava's computation scheduler, so
        // the refresh is posted to the main thread.
        ThreadUtils.runOnMainThread(Runnable { refreshPage() })
    }

    // Throttles search word changes so the suggestion page is refreshed at most every 800 ms
    private val observer: Disposable =
        Observable.create<String> { emitter ->
            emitter.onNext("start")
            emitter.onComplete()
        }.flatMap { publishSubject }.onTerminateDetach()
            .observeOn(io.reactivex.schedulers.Schedulers.io()).throttleLast(800, TimeUnit.MILLISECONDS)
            .subscribe(consumer)

    /**
     * An empty word sends the user back to the guide page. Otherwise the current search word, not
     * newText, is queued for a throttled refresh.
     */
    private fun handlerTextChange(newText: String) {
        if (TextUtils.isEmpty(newText)) {
            RouterHelper.gotoSearchGuidePage(this)
        } else {
            publishSubject.onNext(currentSearchWord)
        }
    }

    override fun createRefInfoOfPage(): RefInfo {
        // The session id is added only when the host is SearchActivityPhone and it returns one.
        val result = RefInfo(initRefsForPage(arguments), -1)
        (activity as? SearchActivityPhone)?.getSearchSessionId()?.run {
            result.addLocalOneTrackParams(
                "search_session_id",
                this
            )
        }
        return result
    }

    override fun getLayoutContentView(parent: ViewGroup?): View? {
        // Try to get preloaded view from SearchActivityPhone
        return if (context is SearchActivityPhone) {
            (context as SearchActivityPhone).getSearchViewPreloader()?.getSugPageContentView()
        } else {
            null
        }
    }

    override fun getRequestParams(): MutableMap<String, Any>? {
        // With no word, nothing is posted and no parameters are built.
        if (TextUtils.isEmpty(currentSearchWord)) {
            return null
        }
        // Posted on every request, before the parameters are built, so the activity sees the word
        // as an input-related query tied to this page's RefInfo.
        EventBusWrapper.post(
            SearchActivityPhone.SearchKeyDataOfNative(
                SearchQuery(currentSearchWord, "sugInputRelatedWord"),
                pageRefInfo
            )
        )
        val params = Parameter.getBaseParametersForH5ToNative(this)
        params["keyword"] = currentSearchWord
        params["adFlag"] = 1
        // Both keys carry the same constant, because initRefsForPage ignores its argument.
        params["ref"] = initRefsForPage(arguments)
        params["refs"] = initRefsForPage(arguments)
        params["previousAppIds"] = ""
        return params
    }

    override fun getPageRequestApi(): String {
        return "search/suggestV2"
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return "native_market_search_suggest"
    }

    override fun getUIConfig(): NativeFeedFragment.UIConfig {
        return NativeFeedFragment.UIConfig(false)
    }

    override fun isHandleDynamicIconByVertical(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the stream before the subscription is disposed.
        publishSubject.onComplete()
        observer.dispose()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding clears the shown suggestions. Showing the page again replays the current word and
        // puts the activity's session id on the page RefInfo.
        if (hidden) {
            clearAllData()
        } else {
            handlerTextChange(currentSearchWord)
            (activity as? SearchActivityPhone)?.getSearchSessionId()?.run {
                pageRefInfo.addLocalOneTrackParams(
                    "search_session_id",
                    this
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (currentSearchWord.isNotEmpty()) {
            SearchKeyHelper.getInstance().recordRecentThreeSearchKeys(currentSearchWord)
        }
    }

    override fun onSearch(query: SearchQuery) {
        // The session value is the device id followed by the current time in milliseconds, and it
        // is added before the base handling runs.
        query.addExtraParam("search_session", "${Client.getClientAllVersionDeviceId()}${System.currentTimeMillis()}")
        super.onSearch(query)
        if (currentSearchWord.isNotEmpty()) {
            SearchKeyHelper.getInstance().recordRecentThreeSearchKeys(currentSearchWord)
        }
        // This runs before leaving for the result page, so the home refresh flags reflect this
        // search.
        RecommendAfterSearchHelper.instance.handleHomeStatus(true)
        RouterHelper.gotoSearchResultPage(this, currentSearchWord, query)
    }

    override fun onSearchTextChanged(newText: String) {
        // Repeats are skipped, so an unchanged word neither reaches the base class nor queues
        // another refresh.
        if (currentSearchWord == newText) {
            return
        }
        super.onSearchTextChanged(newText)
        Log.d(TAG, "onSearchTextChanged  -- new $newText")
        handlerTextChange(newText)
    }

    companion object {
        private const val TAG = "NativeSearchSugFragment"
    }
}
