/*
 * Today feed list. It requests the "today" API with the base H5-to-native parameters. It listens
 * on the event bus from onCreate to onDestroy and reacts to transition events by hiding, showing
 * or fading the title bar and the list. The title bar is looked up in onViewCreated, and the event
 * handlers act on it.
 */
package com.xiaomi.appuniverse.business_ui.today

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.today.view.TodayView
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.utils.TodayAnimTouchUpModel
import com.xiaomi.appuniverse.common.utils.TransitionAnimModel
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 今日焦点的 List fragment
 *
 */
class NativeTodayFragment : NativeFeedFragment() {

    override fun getUIConfig(): UIConfig {
        return UIConfig(true)
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("software_sub8", 0)
    }

    override fun getPageRequestApi(): String {
        return "today"
    }

    override fun getRequestParams(): MutableMap<String, Any> {
        return Parameter.getBaseParametersForH5ToNative(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusWrapper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so the handlers stop receiving events once the
        // fragment is destroyed.
        EventBusWrapper.unregister(this)
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return ""
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_today_fragment
    }

    private fun shouldTitleBarAnimate(rId: String?): Boolean {
        // 列表第一个可见项为 rId 相同的 TodayView 且其顶部已滚出列表时，标题栏需要动画
        val layoutManager = recyclerView.layoutManager
        // With any other layout manager the title bar never animates.
        if (layoutManager !is LinearLayoutManager) {
            return false
        }
        // When nothing is visible, the position is NO_POSITION, findViewByPosition returns null,
        // and the check below yields false.
        val firstVisibleItem: View? =
            layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())
        // A negative top means the item's top edge has scrolled above the list. For example, top =
        // -20 with a matching rId returns true.
        return firstVisibleItem is TodayView && firstVisibleItem.getRId() == rId && firstVisibleItem.top < 0
    }

    /**
     * 入场动画开始前，列表可见第一项是 rId 相同的 TodayView 时，将标题栏设为不可见
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStartTodayTransition(event: TodayAnimTouchUpModel) {
        if (shouldTitleBarAnimate(event.rId)) {
            // The title bar stays hidden only when the first visible item matches the tapped rId.
            titleBar.visibility = View.INVISIBLE
        }
    }

    /**
     * 转场入场时，隐藏标题栏并淡出列表，入场完成后恢复；
     * 出场时，按需将标题透明度设为 0，出场完成后再淡入标题。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTransitionAnimComplete(event: TransitionAnimModel) {
        if (event.isEnterStart()) {
            titleBar.visibility = View.INVISIBLE
            // Resetting to full opacity first makes the fade always start from 1, whatever state
            // an earlier animation left.
            recyclerView.alpha = 1f
            // 淡出 recyclerView
            recyclerView.animate().alpha(0f).setDuration(100).start()
        } else if (event.isEnterFinish()) {
            // Restores the list that was faded to 0 at enter start, and shows the title bar again.
            recyclerView.alpha = 1f
            titleBar.visibility = View.VISIBLE
        } else if (event.isExitStart()) {
            // 列表可见第一项是 rId 相同的 TodayView 时，先将标题透明度设为 0
            if (shouldTitleBarAnimate(event.rId)) {
                titleBar.alpha = 0f
            }
        } else if (event.isExitFinish()) {
            // 标题需要动画或当前已透明时，淡入恢复标题
            if (shouldTitleBarAnimate(event.rId) || titleBar.alpha == 0f) {
                // Fades in over 500 ms after a 300 ms delay.
                titleBar.animate().alpha(1f).setDuration(500).setStartDelay(300).start()
            }
        }
    }

    /**
     * Assigned in onViewCreated. The handlers above read it.
     */
    private lateinit var titleBar: View
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.title_view).text = resources.getString(R.string.today)
        titleBar = view.findViewById(R.id.title_bar)
    }
}
