/*
 * Shows the developer and authenticator signature texts for one package, along with the app's
 * name, version and icon. The companion starter passes the package name plus the caller's extras.
 * onCreate sets up the views, reads the extras, subscribes to DetailViewModel and then requests
 * the data. The observer moves loadingView either to the failed state or to the content layout.
 * refreshData, which is also the retry action, starts the request again.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.widget.MarketImageView

@PageSettings(
        needCheckUpdate = false
)
class DeveloperCertificationActivity : BaseActivity() {
    companion object {
        private const val KEY_PACKAGE_NAME = "packageName"

        /**
         * Does nothing when context or pkgName is null. The bundle is merged after the package
         * name, so a packageName key inside it overrides pkgName.
         */
        fun startDeveloperCertActivity(context: Context?, pkgName: String?, bundle: Bundle) {
            if (context == null || pkgName == null) return
            val intent = Intent(context, DeveloperCertificationActivity::class.java)
            intent.putExtra(KEY_PACKAGE_NAME, pkgName)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
    private lateinit var viewModel: DetailViewModel
    private lateinit var loadingView: NativeEmptyLoadingView
    /**
     * Lateinit, like refInfo. refreshData checks isInitialized on both, so a call made before
     * initData ends in the failed state instead of throwing.
     */
    private lateinit var pkaName: String
    private lateinit var refInfo: RefInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_developer_cert)
        // Order matters: initView sets loadingView, which the observer and refreshData use, and
        // initData creates viewModel before refreshData calls it.
        initView()
        initData()
        refreshData()
    }

    private fun initData() {
        // A missing extra becomes an empty string, which refreshData treats as blank and reports
        // as failed.
        pkaName = intent.getStringExtra(KEY_PACKAGE_NAME) ?: ""
        // A RefInfo parcelable under "refInfo" takes priority; otherwise one is built from the
        // intent and the calling package.
        refInfo = intent.getParcelableExtra<RefInfo>("refInfo")
                ?: RefInfo.createFromIntent(intent, callingPackage)
        viewModel = ViewModelProviders.of(this)[DetailViewModel::class.java]
        viewModel.developerCertData.observe(this, Observer { data ->
            data?.apply {
                val devSign = developerSign
                val authSign = authenticatorSign
                if (devSign.isNullOrEmpty() && authSign.isNullOrEmpty()) {
                    // just show loading failed if both dev sign and auth info are empty.
                    loadingView.loadFailedOrNoNetWork()
                    return@Observer
                }
                loadSuccess()
                devSign?.apply {
                    with(findViewById<TextView>(R.id.tvDevSign)) {
                        text = mergeInfo(devSign)
                        // A signature that is non-null but empty still gets its text set, but its
                        // title and text stay hidden. For example, devSign "" with authSign "abc"
                        // shows only the authenticator section.
                        if (devSign.isNotEmpty()) {
                            this@DeveloperCertificationActivity.findViewById<TextView>(R.id.tvDevSignTitle).visibility = View.VISIBLE
                            visibility = View.VISIBLE
                        }
                    }
                }

                authSign?.apply {
                    with(findViewById<TextView>(R.id.tvAuthSign)) {
                        text = mergeInfo(authSign)
                        if (authSign.isNotEmpty()) {
                            this@DeveloperCertificationActivity.findViewById<TextView>(R.id.tvAuthSignTitle).visibility = View.VISIBLE
                            visibility = View.VISIBLE
                        }
                    }
                }
                appInfo?.apply {
                    bindAppData(this)
                    // This return is what skips the failure call below once the app info has been
                    // bound.
                    return@Observer
                }
            }
            // just show loading failed if data or its app info is missing.
            loadingView.loadFailedOrNoNetWork()
        })
    }

    private fun bindAppData(appInfo: DeveloperCertAppInfo) {
        findViewById<TextView>(R.id.tvAppTitle).text = appInfo.displayName
        findViewById<TextView>(R.id.tvVersion).text =
                String.format(getString(R.string.app_version_name_for_developer_cert), appInfo.versionName)
        // The icon is drawn only when both thumbnail and icon are non-blank; otherwise the view
        // keeps what the layout provides.
        if (!appInfo.thumbnail.isNullOrBlank() && !appInfo.icon.isNullOrBlank()) {
            AppDetailUtils.displayAppIcon(
                    this,
                    findViewById(R.id.ivAppIcon),
                    appInfo.thumbnail,
                    appInfo.icon,
                    resources.getDimensionPixelSize(R.dimen.dp_67_27),
                    dp2Px(14.54f)
            )
        }
    }

    private fun initView() {
        loadingView = findViewById(R.id.empty_loading_view)
        loadingView.setOnRetryButtonClickListener(View.OnClickListener { refreshData() })
        findViewById<MarketImageView>(R.id.imgBack).setOnClickListener { finish() }
    }

    private fun loadSuccess() {
        loadingView.loadSuccess()
        // The content layout becomes visible only here, which the observer reaches only when at
        // least one signature is non-empty.
        findViewById<LinearLayout>(R.id.layoutContent).visibility = View.VISIBLE
    }

    override fun refreshData() {
        super.refreshData()
        loadingView.startLoading()
        // The request runs only with a non-blank package name and an initialized refInfo. Its
        // result arrives through the developerCertData observer set up in initData.
        if (::pkaName.isInitialized && pkaName.isNotBlank() && ::refInfo.isInitialized) {
            val baseRequestParams = viewModel.getBaseRequestParams(this, refInfo, pkaName)
            viewModel.fetchDeveloperCertData(baseRequestParams)
            return
        }
        loadingView.loadFailedOrNoNetWork()
    }

}
