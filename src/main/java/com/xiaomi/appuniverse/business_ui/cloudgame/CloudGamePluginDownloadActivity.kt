/*
 * Runs a cloud-game plugin download screen. The activity inflates a CloudGameDownloadPluginView as
 * its whole content and hands it the launching intent. It then gets CloudGameViewModel, observes
 * its liveData and asks it to fetch app info, passing each emitted AppInfo, possibly null, to the
 * view's downLoad. onCreate needs this order, because binding and downloading both go through the
 * inflated view.
 */
package com.xiaomi.appuniverse.business_ui.cloudgame

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameViewModel
import com.xiaomi.appuniverse.ui.cloudgame.view.CloudGameDownloadPluginView

class CloudGamePluginDownloadActivity : BaseActivity() {

    private var mDownloadView: CloudGameDownloadPluginView? = null
    private var cloudGameViewModel: CloudGameViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an intent there is nothing to bind, so the screen closes before any view or view
        // model exists; onDestroy still works because both fields then stay null.
        if (intent == null) {
            finish()
            return
        }
        initViews()
        binData()
        startDownload()
    }

    override fun onDestroy() {
        super.onDestroy()
        cloudGameViewModel?.removeObservers(this)
        mDownloadView?.onDestroy()
    }

    private fun binData() {
        this.mDownloadView?.bindData(intent)
    }

    private fun initViews() {
        mDownloadView = View.inflate(this, R.layout.native_cloudgame_plugin_download_view, null) as CloudGameDownloadPluginView
        setContentView(mDownloadView)
    }

    private fun startDownload() {
        cloudGameViewModel = ViewModelProviders.of(this).get(CloudGameViewModel::class.java)
        cloudGameViewModel?.run {
            this.liveData.observe(
                this@CloudGamePluginDownloadActivity,
                object : Observer<AppInfo?> {
                    override fun onChanged(data: AppInfo?) {
                        // The observer is tied to this activity's lifecycle, so downLoad is only
                        // called while the screen is active.
                        mDownloadView?.downLoad(data)
                    }
                })
            this.fetchCloudGameAppInfoData()
        }
    }
}
