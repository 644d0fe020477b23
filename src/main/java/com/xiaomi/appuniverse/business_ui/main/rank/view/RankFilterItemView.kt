/*
 * Shows a filter bar with one switch whose on/off state is stored through LocalAppManager and
 * shared with every attached instance over the event bus. The bar hides by setting a negative top
 * margin equal to its own height, and it slides back in by animating that margin to zero. init
 * must run before showFilter or hideFilter, because it sets the height and the layout params that
 * both of them change. The mFilterState guard stops an event that this view receives from being
 * stored or posted a second time.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RankFilterItemView constructor(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), IBindable {
    /**
     * Slide-in animator; it is kept so that a later show or hide can cancel it while it runs.
     */
    private var showFilterAnim: ValueAnimator? = null
    private var lp: LayoutParams? = null
    private var mFilterState: Boolean? = null
    /**
     * Uses the View GONE/VISIBLE constants to record the requested state, but the view's own
     * visibility is never changed.
     */
    var state: Int = GONE
        private set
    private var mHeight = 0

    private fun getFilterRemindText(tag: String?): String {
        return if (tag == "native_rank_tab_v1_software_soar" || tag == "native_rank_tab_v1_game_soar") {
            resources.getString(R.string.rank_filter_remind_soar)
        } else if (tag == "native_rank_tab_v4_game_subscribe") {
            val temp =
                resources.getString(R.string.rank_filter_remind_subscribe)
            // The format string gets the value 6 substituted into it.
            String.format(temp, 6)
        } else {
            val temp =
                resources.getString(R.string.rank_filter_remind_download)
            String.format(temp, 6)
        }
    }

    private fun initFilterState(isOpen: Boolean) {
        // Assigned before the switch is set, so the change listener fired by isChecked sees an
        // equal value and posts nothing.
        mFilterState = isOpen
        val switch = findViewById<Switch>(R.id.switch_filter)
        switch.isChecked = isOpen
    }

    private fun onFilterStateChange(isOpen: Boolean) {
        // Only a real change is stored and broadcast, which prevents an event loop between
        // instances.
        if (isOpen != mFilterState) {
            mFilterState = isOpen
            LocalAppManager.setRankFilterOpenState(isOpen)
            EventBusWrapper.post(
                RankFilterStateChange(
                    isOpen
                )
            )
        }
    }

    fun hideFilter() {
        state = GONE
        if (showFilterAnim != null && showFilterAnim!!.isRunning) {
            showFilterAnim?.cancel()
        }
        // Hides immediately with no animation; for example, a height of 120px gives a topMargin of
        // -120, which puts the bar fully above its slot.
        lp?.topMargin = 0 - mHeight
        layoutParams = lp
    }

    fun showFilter() {
        state = VISIBLE
        if (showFilterAnim != null && showFilterAnim!!.isRunning) {
            showFilterAnim?.cancel()
        }
        // Runs from -mHeight to 0 over 250 ms.
        showFilterAnim = ValueAnimator.ofInt(0 - mHeight, 0)
        showFilterAnim?.let {
            it.duration = 250
            it.interpolator = AccelerateDecelerateInterpolator()
            it.addUpdateListener { animation ->
                lp?.topMargin = animation?.animatedValue as Int
                // Reassigning layoutParams makes the view lay out again with the new margin on
                // every frame.
                layoutParams = lp
            }
            it.start()
        }
    }

    fun init(tag: String?) {
        mHeight = resources.getDimensionPixelSize(R.dimen.rank_filter_height)
        lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        initFilterState(LocalAppManager.isRankFilterOpen())
        val remindTextView = findViewById<TextView>(R.id.filter_remind)
        remindTextView.text = getFilterRemindText(tag)
        remindTextView.isSelected = true
        val switch = findViewById<Switch>(R.id.switch_filter)
        switch.setOnCheckedChangeListener { _: CompoundButton?, b: Boolean ->
            onFilterStateChange(
                b
            )
        }
        // Every bar starts collapsed.
        hideFilter()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBusWrapper.register(this)
        // Syncs again on attach, because the stored value may have changed while this view was
        // detached.
        initFilterState(LocalAppManager.isRankFilterOpen())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBusWrapper.unregister(this)
    }

    /**
     * Also receives this view's own posts, where the value already matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterStateChange(rankFilterStateChange: RankFilterStateChange) {
        initFilterState(rankFilterStateChange.isFilterOpen)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // nothing to bind
    }

    class RankFilterStateChange(val isFilterOpen: Boolean)
}
