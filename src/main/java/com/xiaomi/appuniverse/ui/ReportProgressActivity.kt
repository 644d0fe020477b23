/*
 * Hosts the report progress page. The layout declares the page's fragment in its container.
 * onCreate applies the dark or light theme before super.onCreate and then keeps that fragment, so
 * getCurrentFragment can return it.
 */
package com.xiaomi.appuniverse.ui

import android.os.Bundle

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.util.DarkUtils

@PageSettings(
    needShowAppInstallNotification = true,
    pageTag = "reportProgress",
    titleRes = R.string.report_progress
)
class ReportProgressActivity : BaseActivity() {
    var mContainerFragment: NativeBaseFragment? = null

    override fun getCurrentFragment() = mContainerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark)
        super.onCreate(savedInstanceState)

        // The cast is unchecked: if the container does not hold a NativeBaseFragment, onCreate
        // throws instead of leaving the field null.
        mContainerFragment = supportFragmentManager.findFragmentById(R.id.container) as NativeBaseFragment
    }

    override fun getContentViewId(): Int = R.layout.report_progress_activity

    override fun needDownloadView(): Boolean = false

    override fun needSearchView(): Boolean = false
}
