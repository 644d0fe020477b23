/*
 * Hosts one review page for an app, choosing among a review list, a single review's detail and the
 * user's own reviews from an intent extra. initData reads the intent first: page type, title, the
 * parcelled app detail with its optional theme, and the ref info. onCreateFragment builds the
 * matching fragment from those values. initView then colours the top bar, back button and status
 * bar, and binds the download or subscribe button. showDetailButton runs on a main-thread
 * coroutine and shows either a restore-hidden-app button or the download button; it runs at setup
 * and again on every resume.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SingleTabActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.MiuiUtils
import com.xiaomi.appuniverse.util.RemovableBtnStyleConvertUtil
import com.xiaomi.appuniverse.util.UIUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@PageSettings(layoutRes = R.layout.activity_app_reviews, pageTag = "reviews")
class AppReviewsActivity : SingleTabActivity<BaseFragment>() {
    /**
     * Holds one of the companion PAGE_TYPE values; anything unrecognised falls through to the
     * review list in onCreateFragment.
     */
    private var pageType = PAGE_TYPE_REVIEW_LIST
    private var appInfo: AppInfo? = null
    private lateinit var refInfo: RefInfo
    /**
     * True only when the parcelled app detail carries its own newDetailThemeConfig; it selects
     * adaptImmerseMode over adaptDarkMode in initView.
     */
    private var isImmerse = false
    private var themeConfig: ThemeConfig = ConfigColor.themeConfig
    private var title: String? = null

    override fun getFragmentContainerId(): Int {
        return R.id.paramContainer
    }

    /**
     * Background and text colours are handled independently: a null or blank value leaves that
     * part of the default styling in place.
     */
    private fun adaptImmerseMode() {
        val bgColor = themeConfig.backgroundColor
        if (!bgColor.isNullOrBlank()) {
            val bgColorInt = ColorUtils.stringToColorInt(bgColor)

            val topBar = findViewById<RelativeLayout>(R.id.topBar)
            topBar.setBackgroundColor(bgColorInt)

            val statusBarSpace = findViewById<View>(R.id.statusBarSpace)
            statusBarSpace.visibility = View.VISIBLE
            // The same colour is applied to the status bar spacer, the navigation bar and the
            // system status bar, so the top edge appears as one band.
            findViewById<View>(R.id.statusBarSpace).setBackgroundColor(bgColorInt)
            UIUtils.setNavigationBarColor(this, bgColorInt)
            UIUtils.setStatusBarColor(this, bgColorInt)
        }

        val textColor = themeConfig.textColor
        if (!textColor.isNullOrBlank()) {
            val textColorInt = ColorUtils.stringToColorInt(textColor)

            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.setTextColor(textColorInt)
            findViewById<ImageView>(R.id.btnBack).setColorFilter(textColorInt)

            // Passes the raw colour string so the status bar icon style can follow whether the
            // title text colour counts as deep.
            adaptStatusTextColor(textColor)
        }
    }

    private fun adaptStatusTextColor(color: String) {
        UIUtils.setActivityStatusBarColor(this, ColorUtils.isDeepColor(color))
    }

    /**
     * Used when there is no per-app theme, so the bars take the window background colour from
     * resources and follow the current day or night resources.
     */
    private fun adaptDarkMode() {
        val windowBgColor = resources.getColor(R.color.app_detail_window_bg_color)

        val statusBarSpace = findViewById<View>(R.id.statusBarSpace)
        statusBarSpace.visibility = View.VISIBLE
        findViewById<View>(R.id.statusBarSpace).setBackgroundColor(windowBgColor)
        UIUtils.setNavigationBarColor(this, windowBgColor)
        UIUtils.setStatusBarColor(this, windowBgColor)
    }

    private fun adaptStatusBar() {
        val statusBarView = findViewById<View>(R.id.statusBarSpace)
        val lp = statusBarView.layoutParams
        // Sizes the spacer view to the real status bar height so the top bar sits below it.
        lp.height = MarketUtils.getStatusBarHeight()
        statusBarView.layoutParams = lp
    }

    override fun onResume() {
        super.onResume()

        // Skipped when no app detail was passed; otherwise the restore/download choice is checked
        // again each time the page comes back to the foreground.
        if (appInfo != null) {
            showDetailButton(appInfo!!)
        }
    }

    private fun initView() {
        val titleColor: Int
        // The back icon tint depends only on the client dark-mode flag; adaptImmerseMode may later
        // override it with the theme text colour.
        if (Client.isEnableDarkMode()) {
            titleColor = ColorUtils.stringToColorInt("D9FFFFFF")
        } else {
            titleColor = ColorUtils.stringToColorInt("#000000")
        }
        findViewById<ImageView>(R.id.btnBack).setColorFilter(titleColor)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener{
            onBackPressed()
        }


        val tvTitle = findViewById<TextView>(R.id.tvTitle)

        // A missing "title" extra falls back to the generic reviews string.
        tvTitle.text = title ?: getString(R.string.reviews)

        appInfo?.let { appInfo ->
            val btnDownload = findViewById<ActionContainer>(R.id.btnDownload)
            btnDownload.visibility = View.VISIBLE
            // Subscribe apps get only the subscribe styling and binding; only the download branch
            // wires the restore button and runs the restore/download check here.
            if (shouldUseSubscribeButton(
                    appInfo,
                    refInfo
                )
            ) {
                AppDetailUtils.setSubscribeContainerColor(findViewById(R.id.btnDownload), appInfo, themeConfig)
                findViewById<ActionContainer>(R.id.btnDownload).rebind(appInfo, refInfo)
            } else {
                AppDetailUtils.setDownloadContainerColor(findViewById(R.id.btnDownload), themeConfig)
                findViewById<ActionContainer>(R.id.btnDownload).rebind(appInfo, refInfo, 5)
                findViewById<TextView>(R.id.btnRestoreHiddenApp).setOnClickListener {
                    clickRestoreHiddenAppButton(appInfo)
                }
                showDetailButton(appInfo)
            }
        }

        if (isImmerse) {
            adaptImmerseMode()
        } else {
            adaptDarkMode()
        }
    }


    // 点击 恢复安装按钮
    fun clickRestoreHiddenAppButton(appInfo: AppInfo) {
        // restoreHiddenApp runs first inside the coroutine; the download button is shown only
        // after that call returns.
        launch(Dispatchers.Main) {
            AppDetailUtils.restoreHiddenApp(context(), appInfo)
            AppDetailUtils.showDownloadButton(findViewById(R.id.btnRestoreHiddenApp), findViewById<ActionContainer>(R.id.btnDownload))
        }
    }


    private fun initData() {
        // A missing page type defaults to the review list.
        pageType = intent.getStringExtra(EXTRA_PAGE_TYPE) ?: PAGE_TYPE_REVIEW_LIST
        title = intent.getStringExtra("title")

        val appDetail = intent.getParcelableExtra<AppDetailV3>("app_detail")
        appInfo = appDetail?.appInfo?.convertToAppInfo()
        // Both checks are needed because appDetail and its appInfo are nullable; only a non-null
        // theme replaces the default and switches on immerse mode.
        if (appDetail!= null && appDetail.appInfo?.newDetailThemeConfig != null) {
            themeConfig = appDetail.appInfo?.newDetailThemeConfig!!
            isImmerse = true
        }

        // refInfo is lateinit, so any read before this line would throw.
        refInfo = RefInfo.createFromIntent(intent, callingPackage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so page type, theme and refInfo already hold their intent
        // values for everything that follows; the view setup calls come after because they look
        // views up with findViewById.
        initData()
        super.onCreate(savedInstanceState)
        adaptStatusBar()
        initView()
    }

    override fun onCreateFragment(): BaseFragment {
        val params = Bundle()

        val fragment = when (pageType) {
            PAGE_TYPE_REVIEW_DETAIL -> {
                // Only the detail page takes a comment id; a missing extra becomes 0.
                params.putLong("commentId", intent.getLongExtra("commentId", 0))
                CommentDetailFragment()
            }
            PAGE_TYPE_MY_REVIEW_LIST -> {
                MyReviewsFragment()
            }
            else -> {
                AppReviewsFragment()
            }
        }

        params.putParcelable("refInfo", refInfo)
        // Every page type receives refInfo and the same app_detail parcel, which may be null when
        // the intent lacks it.
        params.putParcelable("app_detail", intent.getParcelableExtra("app_detail"))
        fragment.arguments = params

        return fragment
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the binding made by rebind in initView.
        findViewById<ActionContainer>(R.id.btnDownload).unbind()
    }

    fun showDetailButton(appInfo: AppInfo) {
        launch(Dispatchers.Main) {
            val isShowRestoreHiddenAppButton = AppDetailUtils.shouldShowRestoreHiddenAppButton(context(), appInfo)
            if (isShowRestoreHiddenAppButton) {
                // System-removable apps get a different background drawable on the restore button
                // before it is shown.
                if (MiuiUtils.isSystemRemovableApp(appInfo.packageName)) {
                    RemovableBtnStyleConvertUtil.convertDetailButtonStyle(
                        findViewById(R.id.btnRestoreHiddenApp),
                        AppGlobals.getContext().getDrawable(R.drawable.detail_removable_btn_add_bg_v4)
                    )
                }
                AppDetailUtils.showRestoreHiddenAppButton(
                    findViewById(R.id.btnRestoreHiddenApp),
                    findViewById<ActionContainer>(R.id.btnDownload)
                )
            } else {
                AppDetailUtils.showDownloadButton(
                    findViewById(R.id.btnRestoreHiddenApp),
                    findViewById<ActionContainer>(R.id.btnDownload)
                )
            }
        }
    }

    companion object {
        /**
         * Intent extra key whose value must be one of the three page type strings below.
         */
        const val EXTRA_PAGE_TYPE = "pageType"

        const val PAGE_TYPE_REVIEW_LIST = "reviewList"
        const val PAGE_TYPE_REVIEW_DETAIL = "reviewDetail"
        const val PAGE_TYPE_MY_REVIEW_LIST = "myReviewList"
    }
}
