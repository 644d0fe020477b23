/*
 * Shows the app detail page as a list of components and runs video autoplay, exposure tracking and
 * padding around it. bindData must run first, because it sets the lateinit detail, top, adapter
 * and exposure helper that most other methods read. The host's onCreate, onResume, onPause and
 * onDestroy calls drive AutoPlayManager. autoPlayRunnable delays playback until a duration splash
 * is dismissed. Item animations re-trigger autoplay and exposure checks. In the
 * top-single-tab-multi-button layout, vertical scrolling is switched off and a global layout
 * listener reports the list height to the popup activity.
 */
package com.xiaomi.appuniverse.business_ui.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailHeaderViewV3
import com.xiaomi.appuniverse.business_ui.detail.DetailItemAnimator
import com.xiaomi.appuniverse.business_ui.detail.IDetailTop
import com.xiaomi.appuniverse.business_ui.directmail.DetailPlayerViewWithCover
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.widget.DetailDirectLayoutManager

class DirectDetailRecyclerView(context: Context, attrs: AttributeSet) :
	RecyclerView(context, attrs), DetailItemAnimator.ItemAnimatorListener,
	SplashManager.SplashDismissListener {
	/**
	 * Set only in bindData, so reading it earlier throws UninitializedPropertyAccessException.
	 */
	private lateinit var appDetail: AppDetailV3
	private lateinit var detailTop: IDetailTop
	private lateinit var adapter: BaseComponentBinderAdapter<BaseNativeComponent>
	private lateinit var recyclerViewExposureHelper: RecyclerViewExposureHelper
	val autoPlayManager by lazy { AutoPlayManager() }
	/**
	 * Reports the header only if the first child is a LinearLayout whose own first child is a
	 * DetailHeaderViewV3; any other shape reports nothing.
	 */
	private val headerViewExposureRunnable = Runnable {
		// 首个 Item
		getChildAt(0)?.let { childAt ->
			// 首个 Item 是一个 linearlayout
			if (childAt is LinearLayout) {
				// linearlayout 的首个 Item 是一个 DetailHeaderViewV3
				(childAt.getChildAt(0) as? DetailHeaderViewV3)?.tryTrackExposureEvent()
			}
		}
	}

	/**
	 * 获取列表Layout管理器
	 */
	private val detailDirectLayoutManager: DetailDirectLayoutManager
		get() = if (appDetail.isTopSingleTabMultiButtonType()) {
			// 二级页上救急一体版：禁止 RecyclerView 滑动
			DetailDirectLayoutManager(
					context,
					false
			)
		} else {
			// Each access builds a new manager. The flag is false only for the
			// top-single-tab-multi-button layout; updateScrollable later sets the same scroll
			// switch.
			DetailDirectLayoutManager(
					context,
					true
			)
		}

	/**
	 * 判断是否是以popup形式显示
	 */
	private val isPopupStyle: Boolean
		get() = context is AppDetailPopupActivity

	fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>,
			appDetail: AppDetailV3,
			detailTop: IDetailTop) {
		// appDetail and detailTop must be assigned before the layoutManager getter and
		// updatePadding below, since both read them.
		this.appDetail = appDetail
		this.detailTop = detailTop
		layoutManager = detailDirectLayoutManager

		val defaultItemAnimator = DetailItemAnimator()
		// Add and remove animations take 8 ms; when one finishes, the listener calls
		// onAnimationFinished.
		defaultItemAnimator.setAddDuration(8)
		defaultItemAnimator.setRemoveDuration(8)
		defaultItemAnimator.setItemAnimatorListener(this)
		itemAnimator = defaultItemAnimator

		adapter = BaseComponentBinderAdapter(iNativeContext)
		setAdapter(adapter)
		// 条目曝光打点
		recyclerViewExposureHelper = RecyclerViewExposureHelper(iNativeContext, adapter)
		addOnScrollListener(recyclerViewExposureHelper)
		updatePadding()

		// 监听布局，回传列表高度
		if (appDetail.isTopSingleTabMultiButtonType()) {
			// Registered only for this layout type; onDestroy removes it under the same condition.
			viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
		}
	}

	/**
	 * Returns the typed adapter field, so calling it before bindData throws.
	 */
	override fun getAdapter(): BaseComponentBinderAdapter<BaseNativeComponent> {
		return adapter
	}

	/**
	 * Cancelling first makes a repeat call restart the 800 ms delay instead of queuing a second
	 * report.
	 */
	fun tryTrackHeaderViewExposureEvent() {
		// 取消头部曝光任务
		cancelTrackHeaderViewExposureEvent()
		// 延时执行头部曝光上报
		ThreadUtils.runOnMainThreadDelayed(headerViewExposureRunnable, 800)
	}

	fun cancelTrackHeaderViewExposureEvent() {
		ThreadUtils.cancelRun(headerViewExposureRunnable)
	}

	// 尝试播放播放器中的视频
	fun findPlayerToPlay() {
		autoPlayManager.findPlayerToPlay(this)
	}

	fun notifyExposeEvent() {
		recyclerViewExposureHelper.tryNotifyExposureEvent(this)
	}

	fun notifyScrollStoppedForPlayer(
			videoPlayerViewWithCover: DetailPlayerViewWithCover?,
			scrollState: Int) {
		// Acts only when scrolling is idle, the top video is shown, a player is given and the
		// first item is visible.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (appDetail.showTopVideo() && videoPlayerViewWithCover != null) {
				// bindData installs a DetailDirectLayoutManager, so this cast holds after binding.
				val layoutManager = layoutManager as DetailDirectLayoutManager

				//判断recyclerView是否已经滚动到第一条
				val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
				if (firstVisiblePosition == 0) {
					videoPlayerViewWithCover.startOrPauseWhenVisibilityChanged()
				}
			}
		}
	}

	/**
	 * onDestroy undoes both registrations.
	 */
	fun onCreate() {
		addOnScrollListener(autoPlayManager)
		EventBusWrapper.register(autoPlayManager)
	}

	fun onPause() {
		// Drops any pending autoplay and any splash wait, so nothing starts playing while paused.
		removeCallbacks(autoPlayRunnable)
		autoPlayManager.pause()
		SplashManager.getInstance().removeSplashDismissListener(this)
	}

	fun onResume() {
		removeCallbacks(autoPlayRunnable)
		// Removing first keeps a single pending autoplay, which runs 500 ms after the latest
		// resume.
		postDelayed(autoPlayRunnable, 500L)
	}

	fun onDestroy() {
		removeCallbacks(autoPlayRunnable)
		SplashManager.getInstance().removeSplashDismissListener(this)
		removeOnScrollListener(autoPlayManager)
		autoPlayManager.releasePlayer()
		EventBusWrapper.unregister(autoPlayManager)
		if (appDetail.isTopSingleTabMultiButtonType()) {
			viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
		}
	}

	/**
	 * Plays once, then unregisters, so a later dismissal does not start playback again.
	 */
	override fun onDismiss() {
		Log.i(TAG, "autoPlayRunnable splash dismiss to play")
		findPlayerToPlay()
		SplashManager.getInstance().removeSplashDismissListener(this)
	}

	/**
	 * Each finished add or remove animation restarts the 200 ms autoplay delay and re-checks
	 * exposure, because item positions may have changed.
	 */
	override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder?) {
		// 取消自动播放
		removeCallbacks(autoPlayRunnable)
		// 延时 200ms 后再次自动播放
		postDelayed(autoPlayRunnable, 200L)
		//数据变化后重新检查曝光
		notifyExposeEvent()
	}

	private val autoPlayRunnable = Runnable {
		// While a duration splash is showing, playback is deferred to onDismiss instead of
		// starting under the splash.
		if (SplashManager.getInstance().isDurationSplash) {
			SplashManager.getInstance().addSplashDismissListener(this)
		} else {
			autoPlayManager.findPlayerToPlay(this)
		}
	}

	/**
	 * Later rules override earlier ones. Example: with a bottom single button, a bottom padding of
	 * 0 and a 60 px button, the first call sets the bottom padding to 60; a second call sees 60 >=
	 * 60 and keeps 60, so repeated calls do not stack.
	 */
	fun updatePadding() {
		if (detailTop.isShowTopBanner()) {
			setPadding(0, 0, 0, 0)
		} else if (detailTop.isShowTopVideo()) {
			setPadding(0, 0, 0, 0)
		} else {
			// 屏幕宽度为 720 时设置顶部 padding
			if (ScreenUtils.getScreenSize(AppGlobals.getContext())[0] == 720) {
				setPadding(0, ResourceUtils.dp2px(70.09f), 0, 0)
			}
		}

		// 底部单按钮，避免RecyclerView内容覆盖底部按钮
		if (appDetail.layoutType.equals("bottomSingleButton")) {
			val buttonHeight = resources.getDimension(R.dimen.app_detail_bottom_blank_height).toInt()
			// Lets content scroll through the bottom padding, while the last item can still rest
			// above the button.
			clipToPadding = false;
			val dpheight = if (paddingBottom >= buttonHeight) paddingBottom else paddingBottom + buttonHeight
			setPadding(paddingLeft, paddingTop, paddingRight, dpheight)
		}
		// A popup with neither banner nor video gets a 68.73 dp top padding, replacing the
		// 720-width value.
		if (isPopupStyle) {
			if (!detailTop.isShowTopBanner()) {
				if (!detailTop.isShowTopVideo()) {
					setPadding(paddingStart, dp2Px(68.73f), paddingEnd, paddingBottom)
				}
			}
		}
		// Immersion mode runs last, so it clears any top padding set above.
		if(appDetail.isImmersion()){
			setPadding(paddingLeft, 0, paddingRight, paddingBottom)
		}
	}

	/**
	 * 更新是否可滚动
	 *
	 * @param forceEnable 强制允许滚动
	 */
	fun updateScrollable(forceEnable: Boolean) {
		// Does nothing when the layout manager is not a DetailDirectLayoutManager, including
		// before bindData.
		val manager = layoutManager as? DetailDirectLayoutManager ?: return
		// In the top-single-tab-multi-button layout, scrolling is enabled only when forceEnable is
		// true; in other layouts it is always enabled.
		manager.canScrollVertically = forceEnable || !appDetail.isTopSingleTabMultiButtonType()
	}

	/**
	 * 监听布局完成，回传列表高度给弹窗
	 */
	private val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
		override fun onGlobalLayout() {
			// Reports once, after the first layout with a positive height, then unregisters.
			// Outside a popup the listener stays registered until onDestroy.
			if (height > 0 && isPopupStyle) {
				// 回传此值给 AppDetailPopupActivity
				(context as AppDetailPopupActivity).setRootPopupHeight(height)
				removeOnGlobalLayoutListener()
			}
		}
	}

	private fun removeOnGlobalLayoutListener() {
		viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
	}

	companion object {
		private const val TAG = "DirectDetailRecyclerView"
	}
}
