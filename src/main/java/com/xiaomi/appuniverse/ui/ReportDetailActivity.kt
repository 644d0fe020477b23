/*
 * Shows the details of one submitted report. loadReport packs a ReportModel into the launching
 * intent under REPORT_MODEL. onCreate reads it back, looks up the ReportDetailFragment declared in
 * the layout's container and hands it the model through loadData. When the extra is absent the
 * activity logs an error and closes without showing anything.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.viewmodels.ReportModel

@PageSettings(needShowAppInstallNotification = true, pageTag = "reportDetail", titleRes = R.string.report_detail)
class ReportDetailActivity : BaseActivity() {
    private var mContainerFragment: ReportDetailFragment? = null

    override fun getCurrentFragment() = mContainerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dark or light theme is applied before super.onCreate so that it is already in place
        // when any views are created.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark)
        super.onCreate(savedInstanceState)

        val reportModel = intent.getParcelableExtra<ReportModel>(REPORT_MODEL)
        if (reportModel != null) {
            // A safe cast is used here: if the container holds no ReportDetailFragment, the field
            // stays null and loadData is skipped, so the page stays empty instead of crashing.
            mContainerFragment =
                supportFragmentManager.findFragmentById(R.id.container) as? ReportDetailFragment
            mContainerFragment?.loadData(reportModel)
        } else {
            Log.e(TAG, "No report model in intent!!")
            // Without a model there is nothing to show, so the screen is closed right away.
            finish()
        }
    }

    override fun getContentViewId(): Int = R.layout.report_detail_activity

    override fun needDownloadView(): Boolean = false

    override fun needSearchView(): Boolean = false

    companion object {
        private const val TAG = "ReportDetailActivity"

        private const val REPORT_MODEL = "reportModel"

        /**
         * Callers open the detail page through this method, which must use the same extra key that
         * onCreate reads.
         */
        fun loadReport(context: Context, reportModel: ReportModel) {
            val intent = Intent(context, ReportDetailActivity::class.java).apply {
                putExtra(REPORT_MODEL, reportModel)
            }
            context.startActivity(intent)
        }
    }
}
