/*
 * Full-screen video screen that plays one app video with an install bar overlaid. onCreate sets up
 * an immersive window and an empty FrameLayout root, then initData reads the Intent extras, locks
 * the orientation and builds a FullScreenVideoHelper that draws both the video and the bar into
 * that root. The helper is kept in a field, and the lifecycle callbacks below pause, resume, quit
 * and destroy it. If the required extras are missing, the screen closes before any helper exists.
 */
package com.xiaomi.appuniverse.common.player

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.Log

class AppVideoDetailActivity : BaseActivity() {

    private var fullScreenVideoHelper: FullScreenVideoHelper? = null

    /**
     * Returns null when no RefInfo extra was passed, which makes initData close the screen;
     * otherwise it tags the reference with the full-screen position.
     */
    private fun covertRef(refInfo: RefInfo?): RefInfo? {
        return refInfo?.addLocalOneTrackParams("activated_pos", "full_screen")
    }

    /**
     * appName may be null, but the reference, video info and app detail must all be present or the
     * activity finishes at once. An orientation extra of 1 picks landscape; any other value,
     * including the default 0, picks portrait. The same choice selects the bottom layout variant
     * and the flag passed to the view holder. For internal ads, the reference is refreshed from
     * appInfo before the bottom bar binds it. The helper field is set last, so it stays null on
     * the early-exit path.
     */
    private fun initData(rootView: FrameLayout) {
        val appDetailV3: AppDetailV3? = intent.getParcelableExtra<AppDetailV3>("app_detail")
        val appName: String? = intent.getStringExtra("displayName")
        val videoInfo: AppVideoInfoWithCover? = intent.getParcelableExtra("app_video_info")
        val screenOrientation = intent.getIntExtra("orientation", 0)
        val refInfo: RefInfo? = covertRef(intent.getParcelableExtra<RefInfo>("refInfo"))

        if (refInfo == null || videoInfo == null || appDetailV3 == null) {
            finish()
            Log.w(TAG, "video info illegal")
            return
        }
        val isLandScreen = screenOrientation == 1
        requestedOrientation = if (isLandScreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        val helper = FullScreenVideoHelper(this, refInfo)
        val bottomLayout = LayoutInflater.from(this)
            .inflate(if (isLandScreen) R.layout.detail_app_bottom_installer_land else R.layout.detail_app_bottom_installer, rootView, false)
        if (appDetailV3.isInternalAd()) {
            appDetailV3.appInfo?.let {
                AppDetailUtils.refreshRefInfo(refInfo, it)
            }
        }
        BottomInstallViewHolder(bottomLayout, isLandScreen).bindDetail(appDetailV3, refInfo)
        helper.addBottomLayout(bottomLayout, isLandScreen)
        helper.play(rootView, appName, videoInfo.coverUrl, videoInfo.videoUrl)
        fullScreenVideoHelper = helper
    }

    /**
     * The helper is null if initData exited early, hence the safe call.
     */
    override fun finish() {
        super.finish()
        fullScreenVideoHelper?.quit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Short-edge cutout mode exists only from API 28, so lower versions keep the default
        // cutout behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // The root must be attached before initData, because the helper plays into it.
        val rootView = FrameLayout(this);
        setContentView(rootView);
        initData(rootView)
    }

    override fun onDestroy() {
        super.onDestroy()
        fullScreenVideoHelper?.destroy()
    }

    override fun onPause() {
        super.onPause()
        fullScreenVideoHelper?.pause();
    }

    override fun onResume() {
        super.onResume()
        fullScreenVideoHelper?.resume();
    }

    companion object {
        const val TAG = "AppVideoDetailActivity"
    }
}
