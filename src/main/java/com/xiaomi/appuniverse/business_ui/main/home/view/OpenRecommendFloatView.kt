/*
 * A floating banner that offers to turn on personalized recommendations. tryShow reads the show
 * flag in a background task, then inflates the stub on the main thread and clears the flag, so the
 * banner appears once. The inflated view's buttons either enable recommendations or just hide the
 * banner.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class OpenRecommendFloatView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    companion object {
        @JvmStatic
        fun tryShow(viewStub: ViewStub?) {
            ThreadUtils.runInAsyncTask({
                if (SettingsUtils.needShowOpenRecommendFloat()) {
                    ThreadUtils.runOnMainThread({
                        val view = viewStub?.inflate()
                        // The flag is cleared only when inflation yields this view type, so a null
                        // stub leaves it set for a later call.
                        if (view is OpenRecommendFloatView) {
                            SettingsUtils.setNeedShowOpenRecommendFloat(false)
                        }
                    })
                }
            })
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Consumes taps on the banner itself so they do not fall through to the views underneath.
        setOnClickListener {
            //no-op
        }

        findViewById<TextView>(R.id.open_recommend).also {
            it.setOnClickListener {
                PrefUtils.setBoolean("pref_key_personalized_recommend", true)
                Toast.makeText(AppGlobals.getContext(), R.string.open_recommend_sucess, Toast.LENGTH_SHORT).show()
                SplashManager.tryUpdateRecommendState()
                EventBusWrapper.post(MarketTabActivity.RecommendSettingsData(true))
                visibility = GONE
            }
        }

        findViewById<ImageView>(R.id.close_float_recommend).also {
            it.setOnClickListener {
                // Closing only hides the banner and leaves the recommendation preference
                // unchanged.
                visibility = GONE
            }
        }
    }
}
