package com.xiaomi.appuniverse.business_ui.main.tab

import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.widget.TabView
import kotlinx.coroutines.launch

/**
 * 底部TAB干预: asks the server once per activity creation which bottom tab to point at, and hands
 * the answer to the observers. An intervention is shown at most once a day.
 */
class BottomInterveneTabHelper(
    private val activity: BaseActivity,
    private val tabViews: List<TabView>
) : LifecycleObserver {

    private val interveneTabData = MutableLiveData<InterveneTabBean>()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        activity.lifecycleScope.launch {
            try {
                val bean = CoroutineRepository.getTabInterveneData(HashMap())
                Log.d(TAG, "intervene tab ${bean.tabTag}/${bean.targetSubTabTag}")
                interveneTabData.value = bean
            } catch (e: Exception) {
                Log.w(TAG, "getTabInterveneData failed: $e")
            }
        }
    }

    fun addInterveneTabObserve(observer: (InterveneTabBean) -> Unit) {
        interveneTabData.observe(activity) { observer(it) }
    }

    /**
     * A float icon above the tab, from the dark variant in dark mode when there is one. Null when
     * the bean has no float icon.
     */
    fun createFloatTipView(tabView: TabView, interveneTabBean: InterveneTabBean?): View? {
        interveneTabBean ?: return null
        if (!interveneTabBean.isValidFloatIcon()) return null
        val url = if (Client.isEnableDarkMode() && interveneTabBean.isValidDarkFloatIcon()) {
            interveneTabBean.darkTabFloatIcon
        } else {
            interveneTabBean.tabFloatIcon
        }
        val size = activity.resources.getDimensionPixelSize(R.dimen.main_bottom_intervene_tab_icon_width)
        val floatTipView = ImageView(activity)
        floatTipView.layoutParams = FrameLayout.LayoutParams(size, size)
        // Centred over the tab once the tab has been laid out.
        tabView.post {
            floatTipView.translationX = tabView.left + (tabView.width - size) / 2f
        }
        Glide.with(activity).load(url).into(floatTipView)
        return floatTipView
    }

    companion object {
        private const val TAG = "BottomInterveneTabHelper"
        private const val PREF_LAST_INTERVENE_TIME = "bottom_intervene_tab_last_time"

        @JvmStatic
        fun needInitInterveneTab(): Boolean = !isIntervenedToday()

        @JvmStatic
        fun isIntervenedToday(): Boolean =
            DateUtils.isToday(PrefUtils.getLong(PREF_LAST_INTERVENE_TIME))

        @JvmStatic
        fun saveInterveneInfo() {
            PrefUtils.setLong(PREF_LAST_INTERVENE_TIME, System.currentTimeMillis())
        }
    }
}
