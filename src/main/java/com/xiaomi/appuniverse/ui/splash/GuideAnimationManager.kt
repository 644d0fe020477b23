/*
 * Reveals the slide guide overlay on the main tab activity. 200 ms after the call it loads a GIF
 * into the guide image and shows its container, which hides when tapped. One lazily created
 * instance is shared through the companion.
 */
package com.xiaomi.appuniverse.ui.splash

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UserAgreement
import kotlin.LazyThreadSafetyMode

class GuideAnimationManager {
    private var mImageView: ImageView? = null

    companion object {
        private const val TAG = "GuideAnimationManager"

        @JvmStatic
        val manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GuideAnimationManager()
        }
    }

    fun tryShowGuideAnimation(activity: Activity) {
        // Nothing is shown until the user agreement allows network use.
        if (!UserAgreement.allowConnectNetwork()) {
            Log.i(TAG, "guide animation blocked by CTA")
            return
        }
        // Only an active MarketTabActivity gets the overlay; other activities are ignored.
        if (ActivityMonitor.isActive(activity) && activity is MarketTabActivity) {
            AppGlobals.getMainHandler().postDelayed(Runnable {
                // Each view lookup is null-checked, so the posted task skips any view the current
                // layout does not contain.
                activity.findViewById<ImageView>(R.id.guide_animation)?.apply {
                    Glide.with(activity as FragmentActivity).asGif().load(R.drawable.guide_slide_animation).into(this)
                }
                val mGuideAnimationLayout = activity.findViewById<LinearLayout>(R.id.user_slide_guide_container)
                if (mGuideAnimationLayout != null) {
                    mGuideAnimationLayout.visibility = View.VISIBLE
                    mGuideAnimationLayout.setOnClickListener { view -> view!!.visibility = View.GONE }
                }
            }, 200L)
        }
    }
}
