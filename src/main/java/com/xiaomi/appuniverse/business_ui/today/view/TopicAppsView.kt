/*
 * Renders a topic card with a title, a subtitle and up to four app rows, and opens a detail page
 * with a shared-element transition when tapped. onBindData reads rId from the click URL and binds
 * each row, reusing a cached row view at the same index or inflating a new one into llContainer.
 * It then hides cached rows beyond the new list size. Tapping the card or any row turns the bound
 * bean into JSON and hands it to JumpUtils with the shared element built around llTouch. While
 * attached, the view listens for transition events whose rId matches its own and resets
 * imageLayout's scale, border and shadow.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.TopicAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.ISingleSharedElementAnimator
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.TodayListTouchListener
import com.xiaomi.appuniverse.common.utils.TransitionAnimModel
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class TopicAppsView : FrameLayout, IBindable, ISingleSharedElementAnimator,
    INestedAnalyticInterface, TodayView {
  override fun isSupportSharedElementAnimator(): Boolean {
    return true
  }

  private lateinit var tvTitle: TextView
  private lateinit var tvSubTitle: TextView
  private lateinit var llContainer: LinearLayout
  private lateinit var llTitle: LinearLayout

  private lateinit var llTouch: LinearLayout
  private var rId: String? = null
  /**
   * Upper bound on bound rows; apps past this index are never shown.
   */
  private val viewSize = 4
  private lateinit var imageLayout: ShadowLayout

  /**
   * Only inflateItemView adds to this list and nothing removes from it, so index i is the row
   * reused for app i on every later bind.
   */
  private val cacheViews = ArrayList<TodayListAppInfoItemView>()  // inflate 并缓存的 view

  /**
   * A null context throws here through the non-null assertion.
   */
  constructor(context: Context?) : super(context!!)

  constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

  private fun initView() {
    tvTitle = findViewById(R.id.tv_title)
    tvSubTitle = findViewById(R.id.tv_sub_title)
    llContainer = findViewById(R.id.ll_container)
    llTouch = findViewById(R.id.ll_touch)


    imageLayout = findViewById(R.id.image_layout)
    llTitle = findViewById(R.id.ll_title)
    //------- 暗黑适配 -----------
    llTitle.setBackgroundResource(R.color.white)
    DarkUtils.adaptDarkBackground(llTitle, R.color.white_0_transparent)
  }

  /**
   * The lateinit fields are set here, so onBindData must not run before inflation finishes or it
   * throws UninitializedPropertyAccessException.
   */
  override fun onFinishInflate() {
    super.onFinishInflate()
    initView()
  }

  override fun onBindData(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int,
  ) {
    if (data is TopicAppsData) {
      initRId(data)
      // Copied before startTodayDetail turns the bean into JSON, so the value is already set when
      // the bean is serialized.
      data.link = data.clickUrl
      tvTitle.text = data.title
      tvSubTitle.text = data.subTitle
      val listApp = data.listApp
      initItemViews(listApp, position, iNativeContext, data)
      // Runs after initItemViews, which first makes reused rows visible; only the leftover stale
      // rows are hidden afterwards.
      hideUnUseView(listApp)

      llTouch.setOnClickListener {
        startTodayDetail(iNativeContext, data)
      }

      // A new listener is built on each bind so that it carries the rId just read.
      llTouch.setOnTouchListener(TodayListTouchListener(imageLayout, rId).apply {
        setShadowView(imageLayout)
      })
    }
  }

  private fun initRId(data: TopicAppsData) {
    try {
      // A URL without rId yields null, and then onTransitionAnimComplete ignores every event; if
      // parsing throws, rId keeps the value from an earlier bind.
      rId = Uri.parse(data.clickUrl).getQueryParameter("rId")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun initItemViews(
    listApp: List<AppInfoNative>?,
    fragmentId: Int,
    context: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
  ) {
    listApp?.forEachIndexed { index, bean ->
      if (index < viewSize) {
        // With 2 cached rows and 3 apps, rows 0 and 1 are reused and row 2 is inflated and cached.
        val view = if (index < cacheViews.size) {
          cacheViews[index]
        } else {
          inflateItemView()
        }
        view.visibility = View.VISIBLE
        // The index is stored on the bean before the row binds it.
        bean.initPos(index)
        view.onBindItem(context, bean, fragmentId)
        view.findViewById<View>(R.id.list_view_item).setOnClickListener {
          startTodayDetail(context, data)
        }
      }
    }
  }

  private fun startTodayDetail(
    context: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
  ) {
    val sharedElement = SharedElementAnimatorHelper.generateSharedElementIfSupport(this)
    JumpUtils.dealWithBannerJumps(
      context, JSONObject(
        JSONParser.get().objectToJSON(data)
      ), data.getItemRefInfo(), "",
      sharedElement
    )
  }

  private fun hideUnUseView(listApp: List<AppInfoNative>?) {
    val reuseView = cacheViews.size
    val newSize = listApp?.size ?: 0
    // With 4 cached rows and 2 apps, rows 2 and 3 become GONE; newSize is not capped at viewSize,
    // so 6 apps over 4 cached rows hides nothing.
    if (reuseView > newSize) {
      (newSize until reuseView).forEach { cacheViews[it].visibility = View.GONE }
    }
  }

  private fun inflateItemView(): TodayListAppInfoItemView {
    // The view is inflated against llContainer to get its layout params but is not attached,
    // because it is added and cached by hand below.
    return (LayoutInflater.from(context)
      .inflate(R.layout.today_list_app_info_item, llContainer, false)
        as TodayListAppInfoItemView).also {
      llContainer.addView(it)
      cacheViews.add(it)
    }
  }

  override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
    val exposeEventItems = ArrayList<AnalyticParams>()
    // Every cached row is asked, GONE ones included, and each is given its own complete-visibility
    // rather than the argument passed in.
    cacheViews.forEach { view ->
      view.getExposeEventItems(UIUtils.isViewCompleteVisible(view))?.let {
        exposeEventItems.addAll(it)
      }
    }

    return exposeEventItems
  }

  //------------ 共享元素相关代码 ------------
  override fun getSharedElementView(): View {
    return llTouch
  }

  override fun getSharedElementTransitionName(): String {
    return "today_topic_list"
  }

  override fun getSharedElementContext(): Activity? {
    // Null when the view's context is not an Activity.
    return context as? Activity
  }

  //------------ 共享元素相关代码 ------------

  //--------------------- 接收共享元素动画状态相关代码 ---------------------
  override fun getRId(): String? {
    return rId
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Registration lasts only while the view is attached, and is undone in onDetachedFromWindow.
    EventBusWrapper.register(this)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    EventBusWrapper.unregister(this)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onTransitionAnimComplete(event: TransitionAnimModel) {
    // Events for other cards, or any event while rId is null, are dropped.
    if (event.rId == null || event.rId != this.rId) {
      return
    }
    when {
      // When the enter transition finishes, any scale left on imageLayout is reset and the layout
      // is shown.
      event.isEnterFinish() -> {
        imageLayout.scaleX = 1f
        imageLayout.scaleY = 1f
        imageLayout.visibility = View.VISIBLE
      }

      // When the exit starts, the border and shadow are cleared so that neither is drawn during
      // the return.
      event.isExitStart() -> {
        imageLayout.setBorderColor(Color.TRANSPARENT)

        imageLayout.setShadowColor(Color.TRANSPARENT)
      }

      event.isExitFinish() -> {
        val defaultColor = 0x0A000000

        // Two separate 500 ms animators feed each update to the border color and the shadow color.
        val animator = ValueAnimator.ofArgb(defaultColor)
        animator.addUpdateListener { animation ->
          val animatedValue = animation.animatedValue as Int
          imageLayout.setBorderColor(animatedValue)
        }
        animator.duration = 500L
        animator.start()

        val valueAnimator = ValueAnimator.ofArgb(defaultColor)
        valueAnimator.addUpdateListener { animation ->
          val animatedValue = animation.animatedValue as Int
          imageLayout.setShadowColor(animatedValue)
        }
        valueAnimator.duration = 500L
        valueAnimator.start()
      }
    }
  }
}
