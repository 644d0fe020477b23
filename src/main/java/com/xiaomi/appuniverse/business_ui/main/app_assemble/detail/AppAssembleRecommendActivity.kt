/*
 * Shows the assemble recommend screen full-screen. onCreate applies the dark theme before
 * super.onCreate, then inflates the layout and hides the system UI. onResume hides the system UI
 * again each time the activity resumes.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.os.Build
import android.os.Bundle
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UIUtils

class AppAssembleRecommendActivity : BaseActivity() {

    private fun hideSystemUI() {
        UIUtils.setLayoutStable(this, true)
        UIUtils.setLayoutFullScreen(this, true)
        UIUtils.setFullScreen(this, true)
        UIUtils.setImmersiveSticky(this, true)
        UIUtils.setStatusBarDarkMode(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("AssembleVideoCostTime", "AppAssembleRecommendActivity onCreate -->")
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up. Both style arguments name the same dark style.
        DarkUtils.adaptDarkTheme(
            this,
            com.xiaomi.appuniverse.R.style.Phone_Theme_NoTitle_Dark,
            com.xiaomi.appuniverse.R.style.Phone_Theme_NoTitle_Dark
        )
        super.onCreate(savedInstanceState)
        setContentView(com.xiaomi.appuniverse.R.layout.app_assemble_recommend_activity)
        hideSystemUI()
        // The notch-space setting is applied only on API 28 (P) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UIUtils.setUseNotchSpace(this, 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // The system UI flags are reapplied on every resume, not only when the activity is
        // created.
        hideSystemUI()
    }
}
