/*
 * Pre-builds the main page's view tree and loads the cached home feed on background tasks, so the
 * first screen can use them instead of doing that work itself. preloadLayoutAsync runs
 * PreLoadInflateViewTask, which inflates the main layout, then the home and game bottom-tab pages
 * and their feed tabs, and stores each view in a volatile field. Each get...ContentView method
 * hands its view out once. preloadHomeFeedCache runs PreloadHomeFeedCacheTask, which parses the
 * local feed cache into homeFeedCacheJson and homeFeedCacheComponents, then preloads images for
 * the first components. Both tasks hold the helper weakly and check an interrupt flag between
 * steps, which stopPreloadCacheTask and destroy set.
 */
package com.xiaomi.appuniverse.util.launch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.PageRequestDataCache
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedHorizontalCardsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListAppComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsComponent
import com.xiaomi.appuniverse.common.utils.getComponentList
import com.xiaomi.appuniverse.ui.AsyncLayoutInflaterPlus
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement

import java.lang.ref.WeakReference
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class MainPageQuickLaunchHelper(context: Context) {
    /**
     * Held weakly so the helper does not keep the context alive; the tasks return early once it is
     * collected.
     */
    private var contextRef: WeakReference<Context> = WeakReference(context)

    @Volatile
    var homeFeedCacheJson: JSONObject? = null
        get() {
            return field
        }
        private set

    @Volatile
    var homeFeedCacheComponents: MutableList<BaseNativeComponent>? = null
        get() {
            return field
        }
        private set

    /**
     * Handed to getComponentList together with the cached list, so it holds whatever that call
     * records for the cached cards.
     */
    val cacheCardPositionMap = HashMap<Int, Int>()
    private var inflateViewTask: PreLoadInflateViewTask? = null
    private var feedCacheTask: PreloadHomeFeedCacheTask? = null
    /**
     * Fixed in the constructor. When false, both preload methods do nothing and every getter
     * returns null.
     */
    private var supportPreload = true

    @Volatile
    private var mainPageContentView: View? = null

    @Volatile
    private var homeBottomTabContentView: View? = null

    @Volatile
    private var homeFeedTabContentView: View? = null

    @Volatile
    private var gameBottomTabContentView: View? = null

    @Volatile
    private var gameFeedTabContentView: View? = null

    init {
        supportPreload = !ElderChecker.isElderMode()
    }

    /**
     * Returns the pre-inflated view at most once, because the field is cleared after it is read. A
     * second call, or a call made before the task stored the view, gives null, and the caller has
     * to inflate the layout itself.
     */
    fun getMainContentView(): View? {
        var contentView: View? = null
        if (mainPageContentView != null) {
            contentView = mainPageContentView
            mainPageContentView = null
        }
        return contentView
    }

    fun getHomeBottomTabContentView(): View? {
        var contentView: View? = null
        if (homeBottomTabContentView != null) {
            contentView = homeBottomTabContentView
            homeBottomTabContentView = null
        }
        return contentView
    }

    fun getHomeFeedTabContentView(): View? {
        var contentView: View? = null
        if (homeFeedTabContentView != null) {
            contentView = homeFeedTabContentView
            homeFeedTabContentView = null
        }
        return contentView
    }


    fun getGameBottomTabContentView(): View? {
        var contentView: View? = null
        if (gameBottomTabContentView != null) {
            contentView = gameBottomTabContentView
            gameBottomTabContentView = null
        }
        return contentView
    }

    fun getGameFeedTabContentView(): View? {
        var contentView: View? = null
        if (gameFeedTabContentView != null) {
            contentView = gameFeedTabContentView
            gameFeedTabContentView = null
        }
        return contentView
    }

    fun preloadLayoutAsync() {
        if(supportPreload && contextRef.get() != null) {
            // The same task object is reused. Cancelling any pending run first keeps it from being
            // queued twice.
            if (inflateViewTask != null) {
                ThreadUtils.cancelAsyncTaskAction(inflateViewTask)
            } else {
                inflateViewTask = PreLoadInflateViewTask(this)
            }
            ThreadUtils.runInAsyncTask(inflateViewTask)
        }
    }

    fun preloadHomeFeedCache() {
        if(supportPreload) {
            // A new task is created on each call, replacing the reference, so stopPreloadCacheTask
            // and destroy only reach the latest one.
            feedCacheTask = PreloadHomeFeedCacheTask(this)
            ThreadUtils.runInAsyncTask(feedCacheTask)
        }
    }

    fun stopPreloadCacheTask() {
        feedCacheTask?.apply {
            // The flag stops a run already in progress at its next check. The cancel only covers a
            // run that has not started yet.
            interrupt = true
            ThreadUtils.cancelAsyncTaskAction(feedCacheTask)
        }
    }

    fun destroy() {
        inflateViewTask?.apply {
            interrupt = true
            ThreadUtils.cancelAsyncTaskAction(this)
        }
        feedCacheTask?.apply {
            interrupt = true
            ThreadUtils.cancelAsyncTaskAction(this)
        }
    }

    class PreLoadInflateViewTask(quickLaunchHelper: MainPageQuickLaunchHelper) : Runnable {
        private var quickLaunchHelperRef: WeakReference<MainPageQuickLaunchHelper> = WeakReference(quickLaunchHelper)

        @Volatile
        var interrupt = false

        override fun run() {
            // Ends the run if the helper or its context has already been garbage-collected.
            val context = quickLaunchHelperRef.get()?.contextRef?.get() ?: return
            val inflater: LayoutInflater = AsyncLayoutInflaterPlus.BasicInflater(context)
            try {
                if (interrupt) return
                val mainContentView: View? =
                    quickLaunchHelperRef.get()?.let {
                        // This view is inflated with no parent because it is the root of the page.
                        inflater.inflate(R.layout.market_tab_with_bottom_tab, null)
                    }
                val mainBottomFragmentContainer: ViewGroup? =
                    mainContentView?.findViewById(R.id.fragment_container)
                // Each view is stored as soon as it is built, so views made before an interrupt or
                // exception can still be used.
                quickLaunchHelperRef.get()?.mainPageContentView = mainContentView
                if (interrupt) return

                val bottomTabContentView: View? =
                    quickLaunchHelperRef.get()?.let {
                        inflater.inflate(R.layout.native_home_page_fragment, mainBottomFragmentContainer, false)
                    }

                val bottomTabFragmentContainer: ViewGroup? =
                    bottomTabContentView?.findViewById(R.id.web_pager)
                quickLaunchHelperRef.get()?.homeBottomTabContentView = bottomTabContentView
                if (interrupt) return

                // The home feed tab takes the home page's web_pager as its layout parent.
                quickLaunchHelperRef.get()?.homeFeedTabContentView = inflater.inflate(R.layout.native_in_tab_fragment, bottomTabFragmentContainer, false)
                if (interrupt) return

                val gameBottomTabContentView: View? =
                    quickLaunchHelperRef.get()?.let {
                        inflater.inflate(R.layout.fragment_native_game_page, mainBottomFragmentContainer, false)
                    }

                val gameBottomTabFragmentContainer: ViewGroup? =
                    gameBottomTabContentView?.findViewById(R.id.web_pager)
                quickLaunchHelperRef.get()?.gameBottomTabContentView = gameBottomTabContentView
                if (interrupt) return

                quickLaunchHelperRef.get()?.gameFeedTabContentView = inflater.inflate(R.layout.native_in_tab_fragment, gameBottomTabFragmentContainer, false)
            } catch (e : Exception) {
                // Any exception ends the run, and the views stored before it are kept.
                Log.e(TAG, "PreLoadInflateViewTask run err=${e.message}")
            }
        }
    }

    class PreloadHomeFeedCacheTask(quickLaunchHelper: MainPageQuickLaunchHelper) : Runnable {
        private val quickLaunchHelperRef: WeakReference<MainPageQuickLaunchHelper> = WeakReference(quickLaunchHelper)

        @Volatile
        var interrupt = false

        private fun getFirstPageComponents(compList: MutableList<BaseNativeComponent>): MutableList<BaseNativeComponent> {
            // For example, a 15-item list gives items 0 to 8. subList is a view backed by the
            // cached list, not a copy.
            val pageComponentList: MutableList<BaseNativeComponent> = if (compList.size > 9) {
                compList.subList(0, 9)
            } else {
                compList
            }
            return pageComponentList
        }

        private fun loadCacheData() {
            val cacheData: String? =
                PageRequestDataCache.manager.getFromLocalCache("featuredV5")
            if (cacheData != null) {
                try {
                    quickLaunchHelperRef.get()?.apply {
                        val cacheJson = JSONObject(cacheData)
                        // Marks the JSON so readers can tell it came from the cache rather than a
                        // live request.
                        cacheJson.put("isRequestCache", true)
                        homeFeedCacheJson = cacheJson

                        homeFeedCacheJson?.apply {
                            var listJsonArray = optJSONArray("list")
                            val encryptListString = optString("encryptList")
                            // When encryptList is non-empty, its decrypted text is parsed as a
                            // JSON array and replaces the plain "list" array.
                            if (!TextUtils.isEmpty(encryptListString)) {
                                val decryptString: String =
                                    Coder.aesDecrypt(
                                        encryptListString,
                                        "AES_KEY_PLACEHOLDER"
                                    )
                                listJsonArray = JSONArray(decryptString)
                            }

                            listJsonArray?.apply {
                                homeFeedCacheComponents = getComponentList(
                                    listJsonArray,
                                    0,
                                    cacheCardPositionMap
                                ).toMutableList()
                            }
                        }
                    }
                } catch (e : Exception) {
                    // If parsing or decryption fails after the JSON was stored, homeFeedCacheJson
                    // stays set while homeFeedCacheComponents stays null.
                    Log.e(TAG, "HomeFeedCacheDataPreloadTask run err=${e.message}")
                }
            }
        }

        private fun preloadFirstPageImage() {
            val context = quickLaunchHelperRef.get()?.contextRef?.get() ?: return
            val cacheComps: MutableList<BaseNativeComponent> =
                quickLaunchHelperRef.get()?.homeFeedCacheComponents ?: return
            val preloader = ComponentImagePreload()

            val componentList = getFirstPageComponents(cacheComps)

            for (component in componentList) {
                // Only these three component types get images preloaded; all others are skipped.
                when (component) {
                    is HorizontalAppsComponent -> {
                        preloader.preloadHorizontalAppIcon(component, context)
                    }
                    is FeaturedListAppComponent -> {
                        preloader.preloadVerticalAppIcon(component, context)
                    }
                    is FeaturedHorizontalCardsComponent -> {
                        preloader.preloadHorizontalCardImage(component, context)
                    }
                }
            }
        }

        override fun run() {
            // Cache loading runs first because the image step reads the components it produces. An
            // interrupt is checked before each step.
            if (interrupt) return
            loadCacheData()

            if (interrupt) return
            // Image preloading happens only when the user agreement allows network access.
            if (UserAgreement.allowConnectNetwork()) {
                preloadFirstPageImage()
            }
        }
    }

    companion object {
        const val TAG = "QuickLaunch"
    }
}
