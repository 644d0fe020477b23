/*
 * Shows one of three app lists, chosen by the integer type read from the fragment arguments: a
 * card's "more" list, similar apps, or apps sharing a tag. That type drives the title text, the
 * request path and parameters, the tracking page title and the ref info. Video auto-play is
 * handled by an AutoPlayManager that is attached as scroll listener, lifecycle observer and
 * event-bus subscriber in onViewCreated and detached in onDestroyView. Playback is started only
 * while the page is resumed: 500 ms after resume, after each successful load, or when a showing
 * splash is dismissed.
 */
package com.xiaomi.appuniverse.business_ui.subpage

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.common.view.NativeCommonTitleBar
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.json.JSONObject

class SubpageCardFragment : NativeFeedFragment(), SplashManager.SplashDismissListener {

    companion object {
        const val TAG = "SubpageCardFragment"
    }

    private var type = 0
    /**
     * These string fields default to empty, and getString is given an empty default, so they stay
     * non-null; getRequestParams sends the optional ones only when they are non-empty.
     */
    private var cardId = ""
    private var title = ""
    private var appId = ""
    private var tagId = ""
    private var assetId = ""
    private var assetType = ""
    /**
     * Set in initTitleBar from onViewCreated; getOneTrackPageTitle reads it for TYPE_CARD_MORE, so
     * that call needs the view to exist first.
     */
    private lateinit var titleBar: NativeCommonTitleBar
    private var appTagBean: AppTagBean? = null
    private var isGame = false

    private val autoPlayManager = AutoPlayManager()
    /**
     * If a duration splash is still on screen, this registers the fragment as a dismiss listener
     * instead, and onDismiss starts playback later.
     */
    private val autoPlayRunnable = Runnable {
        if (!SplashManager.getInstance().isDurationSplash) {
            autoPlayManager.findPlayerToPlay(recyclerView)
        } else {
            SplashManager.getInstance().addSplashDismissListener(this)
        }
    }
    /**
     * True from onResume to onPause; loadSuccess checks it so a load finishing in the background
     * does not start playback.
     */
    private var isResume: Boolean = false

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_app_sub_page
    }

    /**
     * Runs from onCreate, before onViewCreated, so the title bar and the request building see
     * these values; with no arguments every field keeps its default.
     */
    private fun initPageData() {
        arguments?.run {
            type = getInt("subpage_type")
            cardId = getString("subpage_card_id", "")
            title = getString("title", "")
            appId = getString("subpage_app_id", "")
            tagId = getString("subpage_tag_id", "")
            appTagBean = getParcelable("subpage_tag_bean")
            assetId = getString("subpage_asset_id", "")
            assetType = getString("subpage_asset_type", "")
            isGame = getBoolean("extra_is_game")
        }
    }

    private fun initTitleBar(view: View) {
        // For TYPE_SAME_TAG with no tag bean the title text becomes null.
        view.findViewById<TextView>(R.id.title_view).text = when (type) {
            SubpageCardActivity.TYPE_CARD_MORE -> {
                title
            }
            SubpageCardActivity.TYPE_SAME_TAG -> {
                appTagBean?.tagName
            }
            else -> {
                resources.getString(R.string.subpage_similar_app)
            }
        }
        titleBar = view.findViewById(R.id.title_bar)
        titleBar.showOnlyDarkMode()
        UIUtils.setStatusBarDarkMode(activity, true)

        // Only downward scrolls (dy > 0) apply the background; nothing here clears it when the
        // list scrolls back up.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    titleBar.setBackgroundResource(R.drawable.ic_bg_subpage_card_title_view)
                }
            }
        })
    }

    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        // Posting waits until the new items are laid out, so the manager can find visible players
        // among them.
        recyclerView.post {
            if (isResume) { // 只有页面可见时才能播放
                autoPlayManager.findPlayerToPlay(recyclerView)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPageData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inserted at index 0, so this decoration comes before any others. Only the first item
        // gets a top offset, keeping it below the immersive title bar. For example, at density 3
        // with a 72 px status bar, the offset is 168 + 72 = 240 px.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val lp = view.layoutParams as RecyclerView.LayoutParams
                val position = lp.viewLayoutPosition
                outRect.left = 0
                outRect.right = 0
                outRect.top = if (position == 0) ResourceUtils.dp2px(56F) + MarketUtils.getStatusBarHeight() else 0
                outRect.bottom = 0
            }
        }, 0)
        recyclerView.addOnScrollListener(autoPlayManager)
        (adapter.loadMoreModule.loadMoreView as NativeLoadMoreView).isDarkBackground = true
        setEmptyViewShowForceDarkMode(true)
        lifecycle.addObserver(autoPlayManager)
        EventBusWrapper.register(autoPlayManager)
        initTitleBar(view)
    }

    override fun onDismiss() {
        Log.i(TAG, "autoPlayRunnable splash dismiss to play")
        autoPlayManager.findPlayerToPlay(recyclerView)
        // Removing the listener after the first dismissal makes this run only once per
        // registration.
        SplashManager.getInstance().removeSplashDismissListener(this)
    }

    override fun onPause() {
        super.onPause()
        isResume = false
        // Cancels a delayed start that is still pending, so nothing begins playing after the page
        // is hidden. The splash listener is dropped for the same reason.
        recyclerView.removeCallbacks(autoPlayRunnable)
        autoPlayManager.pause()
        SplashManager.getInstance().removeSplashDismissListener(this)
    }

    override fun onResume() {
        super.onResume()
        isResume = true
        // Removing first keeps at most one pending start, even when resumes follow each other
        // quickly.
        recyclerView.removeCallbacks(autoPlayRunnable)
        recyclerView.postDelayed(autoPlayRunnable, 500L)
    }

    override fun onDestroyView() {
        // Undoes every registration made in onViewCreated and frees the player, because the
        // recycler view is gone after this point.
        super.onDestroyView()
        recyclerView.removeOnScrollListener(autoPlayManager)
        lifecycle.removeObserver(autoPlayManager)
        autoPlayManager.releasePlayer()
        EventBusWrapper.unregister(autoPlayManager)
    }

    /**
     * Starts from the base H5-to-native parameters and adds keys for the current type; an unknown
     * type sends only the base set.
     */
    override fun getRequestParams() = Parameter.getBaseParametersForH5ToNative(this).let {
        when (type) {
            SubpageCardActivity.TYPE_CARD_MORE -> {
                it["cardId"] = cardId
            }
            SubpageCardActivity.TYPE_SIMILAR_APP -> {
                it["appId"] = appId
                it["fromExternal"] = isFromExternal

                if (isFromExternal) {
                    it["checkPermission"] = true
                    it["deeplinkParams"] = activity?.intent?.data?.encodedQuery
                    it["callerPackage"] = activity?.callingPackage
                }

                // Both tagId and assetId are written under "assetId", so when both are non-empty
                // the later assetId value wins.
                if (tagId.isNotEmpty()) {
                    it["assetId"] = tagId
                }

                if (assetId.isNotEmpty()) {
                    it["assetId"] = assetId
                }

                if (assetType.isNotEmpty()) {
                    it["assetType"] = assetType
                }
            }
            SubpageCardActivity.TYPE_SAME_TAG -> {
                // A missing tag bean puts a null tagId into the parameters.
                it["tagId"] = appTagBean?.tagId
            }
        }

        it
    }

    /**
     * An unknown type yields an empty path.
     */
    override fun getPageRequestApi() = when (type) {
        SubpageCardActivity.TYPE_CARD_MORE -> {
            "subpage/card"
        }
        SubpageCardActivity.TYPE_SIMILAR_APP -> {
            "subpage/similarApp"
        }
        SubpageCardActivity.TYPE_SAME_TAG -> {
            "subpage/sameTag"
        }
        else -> {
            ""
        }
    }

    override fun getUIConfig(): UIConfig {
        return UIConfig(isImmersionStatusBar = true)
    }

    override fun getOneTrackPageTitle(): String {
        return when (type) {
            SubpageCardActivity.TYPE_CARD_MORE -> {
                titleBar.findViewById<TextView>(R.id.title_view).text.toString()
            }
            SubpageCardActivity.TYPE_SAME_TAG -> {
                appTagBean?.tagName ?: ""
            }
            else -> {
                resources.getString(R.string.subpage_similar_app)
            }
        }
    }

    /**
     * Each key joins a type prefix with the matching id, for example "recommend_page_card_42" for
     * card 42. A missing tag bean gives "recommend_page_tag_null".
     */
    override fun createRefInfoOfPage(): RefInfo {
        return when (type) {
            SubpageCardActivity.TYPE_CARD_MORE -> {
                RefInfo("recommend_page_card_$cardId", -1L)
            }
            SubpageCardActivity.TYPE_SAME_TAG -> {
                RefInfo("recommend_page_tag_${appTagBean?.tagId}", -1L)
            }
            else -> {
                RefInfo("recommend_page_app_$appId", -1L)
            }
        }.apply {
            // getOneTrackFromPos returns null for external entry, so in that case from_pos carries
            // null.
            addLocalOneTrackParams("from_pos", getOneTrackFromPos())
        }
    }

    /**
     * The page refs are the parent refs followed by "-subpage".
     */
    override fun initRefsForPage(savedInstanceState: Bundle?) = getParentRefs() + "-subpage"

    /**
     * Returns null for external entry. Otherwise, for a game with appId "123" and an empty cardId,
     * the else branch gives "game_123_".
     */
    fun getOneTrackFromPos(): String? {
        if (isFromExternal) {
            return null
        }

        return when (type) {
            SubpageCardActivity.TYPE_CARD_MORE -> {
                "more_xx_$cardId"
            }
            SubpageCardActivity.TYPE_SAME_TAG -> {
                "tag_${appTagBean?.tagName}_${appTagBean?.tagId}"
            }
            else -> {
                "${if (isGame) "game" else "app"}_${appId}_$cardId"
            }
        }
    }

}
