/*
 * Shows a check-in entry that is either a coin icon or a pill holding the user's points text, and
 * animates between the two as the points change. Showing the view reads the account, draws the
 * cached points at once, and fetches points from the network at most once per user id per process;
 * the response goes through onSuccess or onError. Points pushed over the event bus reach
 * refreshTextPoints, which picks a fly, twinkle, count or shrink animation by comparing them with
 * the shared currentPoints. State in the companion object is shared by every instance, and
 * jsTextPointsRefreshTime keeps an older network reply from overwriting newer pushed points. Views
 * must be bound by onFinishInflate before any event arrives, and the context must be a
 * BaseActivity, whose content frame hosts every temporary overlay.
 */
package com.xiaomi.appuniverse.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AccountLogoutMsg
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.InActiveAppCount
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PointsData
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ResourceUtils.adjustDp2px
import com.xiaomi.appuniverse.util.ResourceUtils.dp2px
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.TimeUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager

import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

/**
 * Needs the five child ids bound in onFinishInflate; every overlay method casts context to
 * BaseActivity and adds views to its android.R.id.content frame.
 */
class NewCheckInView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

  /**
   * Outcome of comparing incoming points with currentPoints; it decides whether the pill grows,
   * twinkles, counts down or collapses back to the coin.
   */
  enum class PointsOperation {
    PLUS, MINUS, EQUALS
  }
  /**
   * Parses the response body of the points request in doOnCheckIn.
   */
  val jsonAdapter: JsonAdapter<InActiveAppCount> = Moshi.Builder().build().adapter(InActiveAppCount::class.java)

  /**
   * Kept so that onDetachedFromWindow can cancel the pending callback; it is assigned only when
   * doOnCheckIn actually sends a request.
   */
  private var inActiveAppCountConn: Connection? = null

  /**
   * Set only by a login success with a non-null id; a failed login keeps the previous value, which
   * then keys the prefs and userPointsPulled.
   */
  private var userId: String = ""
  /**
   * Appended to the analytics ref, as in "new_checkin_<tabTag>".
   */
  var tabTag: String = ""
  private lateinit var checkinIv: ImageView
  /**
   * These four are bound in onFinishInflate; touching them earlier throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var textPointsLayout: FrameLayout
  internal lateinit var realTextPoints: LinearLayout
  internal lateinit var pointsTextView: CountNumberTextView
  private lateinit var textPointsIcon: ImageView

  /**
   * Timestamp of the last PointsData from the event bus; onSuccess drops server data stamped
   * earlier than this.
   */
  private var jsTextPointsRefreshTime: Long = 0L

  /**
   * Set from outside; when false, refreshTextPoints only caches the points, and running twinkle or
   * sign animators cancel themselves on their next frame.
   */
  var visibleToUser: Boolean = false

  /**
   * True when this user's stored click time falls within today, per TimeUtils; a user who never
   * clicked reads 0. It chooses between the static icon and the unsigned animation.
   */
  private val clickedToday: Boolean
    get() {
      val clickedAccount = "newCheckinClickedAccount_$userId"
      return TimeUtils.isInToday(PrefUtils.getLong(clickedAccount, 0))
    }

  /**
   * Runs on the main thread. Points are cached under the user key before the visibility check, so
   * a later doOnCheckIn shows them even if no animation ran.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun refreshTextPoints(pointsData: PointsData) {
    jsTextPointsRefreshTime = pointsData.timeStamp

    PrefUtils.setInt("newCheckinLastPointsAccount_$userId", pointsData.points)

    Log.d(TAG, "refreshTextPoints, pointsData = $pointsData, visibleToUser = $visibleToUser")

    if (!visibleToUser) {
      return
    }

    // The plain text animation is the fallback whenever no fly icon can be made.
    if (pointsData.needFly) {
      createIcon(pointsData)?.let { icon ->
        startFlyAnim(pointsData, icon)
      } ?: run {
        startTextPointsAnim(pointsData)
      }
    } else {
      startTextPointsAnim(pointsData)
    }

  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Pairs with the unregister in onDetachedFromWindow, so events arrive only while attached.
    EventBusWrapper.register(this)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Cancelling the callback keeps a late response from updating a detached view.
    inActiveAppCountConn?.cancelCallback()

    EventBusWrapper.unregister(this)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    checkinIv = findViewById(R.id.iv_checkin)
    textPointsLayout = findViewById(R.id.text_points)
    realTextPoints = findViewById(R.id.real_text_points)
    pointsTextView = findViewById(R.id.points_tv)
    textPointsIcon = findViewById(R.id.text_points_icon)

    // Both tap targets open the points mall link, but only the coin tap marks today as clicked.
    checkinIv.setOnClickListener(object : OnClickListener {
      override fun onClick(v: View) {
        if (ViewUtils.isFastDoubleClick()) return
        jumpUrl()
        // Runs even when jumpUrl only showed its toast, so the coin counts as clicked today either
        // way.
        setCheckInClicked()
        recordClickNewCheckIn(NewCheckInStatus.GOLD)
      }
    })

    textPointsLayout.setOnClickListener(object : OnClickListener {
      override fun onClick(v: View) {
        if (ViewUtils.isFastDoubleClick()) return
        jumpUrl()
        recordClickNewCheckIn(NewCheckInStatus.TEXT)

      }
    })
  }

  /**
   * Only hides the view; the event bus registration stays until detach.
   */
  fun onHide() {
    visibility = GONE
  }

  /**
   * Subscribed with the default thread mode; the event's contents are not read. Both login
   * outcomes go on to doOnCheckIn, so a failure proceeds with the last known userId.
   */
  @Subscribe
  fun onShow(accountLogoutMsg: AccountLogoutMsg) {
    visibility = VISIBLE
    LoginManager.getManager().getAccountInfo(object : LoginManager.LoginCallback {
      override fun onLoginSucceed(userId: String?, serviceToken: String?, security: String?) {
        Log.d(TAG, "onLoginSucceed!")
        userId?.let { this@NewCheckInView.userId = userId }
        doOnCheckIn()
      }

      override fun onLoginFailed(errCode: Int) {
        Log.e(TAG, "onLoginFailed! error = $errCode")
        doOnCheckIn()
      }
    })
  }

  /**
   * Draws the cached state at once, then fetches fresh points once per userId per process.
   */
  private fun doOnCheckIn() {
    //if has cached points
    val pointsAccount = "newCheckinLastPointsAccount_$userId"
    val lastPoints = PrefUtils.getInt(pointsAccount, 0)
    Log.d(TAG, "doOnCheckIn, lastPoints = $lastPoints, userId = $userId")

    initCheckIn(lastPoints)

    // userPointsPulled lives in the companion object, so another instance or a repeat show for the
    // same user skips the request. The key is set before the request, so a failed fetch is not
    // retried for that user in this process.
    if (userPointsPulled[userId] == null) {
      userPointsPulled[userId] = true

      inActiveAppCountConn = ConnectionBuilder.newLoginConnection(Constants.IN_ACTIVE_APP_COUNT)

      // The callback may arrive off the main thread, so the handling is posted to the main thread
      // before any view is touched.
      inActiveAppCountConn?.requestAsync {
        response ->
        ThreadUtils.runOnMainThread(Runnable {

          // An empty or null body, or a parse exception, yields a null bean and routes to onError;
          // so does any errorCode other than the OK constant, compared by identity.
          val bean = if (response.responseAsString.isNullOrEmpty()) null else try {
            jsonAdapter.fromJson(response.responseAsString)
          } catch (e: Exception) {
            null
          }
          if (bean != null && response.errorCode === Connection.NetworkError.OK) {
            onSuccess(bean)
          } else {
            onError()
          }

        })

      }

    }


  }

  /**
   * Below web resource version 1520 the coin is always shown. Otherwise, for example, 120 points
   * gives the text pill and 0 points gives the coin.
   */
  private fun initCheckIn(accountPoints: Int) {
    val webResVersion = WebResourceManager.getManager().webResVersion
    if (webResVersion < 1520) {
      Log.w(TAG, "webResVersion = $webResVersion is old than 1520!")
      showGoldCoin()
    } else {
      if (accountPoints > 0) showTextPoints(accountPoints) else showGoldCoin()
    }
  }

  /**
   * The mall URL and currentPoints are updated before the timestamp check, so the link and the
   * baseline for later comparisons follow the server even when the UI is left alone. For example,
   * an event stamped 200 and a response stamped 150 update currentPoints but not the display.
   */
  internal fun onSuccess(bean: InActiveAppCount) {
    pointsMallUrl = bean.pointsMallUrl
    currentPoints = bean.onGoingTaskPoints

    if (bean.timeStamp < jsTextPointsRefreshTime) return

    PrefUtils.setInt("newCheckinLastPointsAccount_$userId", bean.onGoingTaskPoints)

    initCheckIn(bean.onGoingTaskPoints)
  }

  /**
   * Loads the coin image and logs the failure; the visibilities set by the earlier initCheckIn
   * stay as they are.
   */
  internal fun onError() {
    Log.e(TAG, "onError")
    loadCheckinIcon()
    recordNewCheckInFail()
  }

  private fun loadCheckinIcon() {
    // Nothing is loaded unless ActivityMonitor reports the context active; the cast below needs a
    // BaseActivity.
    if (ActivityMonitor.isActive(context)) {
      if (clickedToday) {
        val request = Glide.with(context as BaseActivity)
          .load(R.drawable.checkin_default_icon)
        request.into(checkinIv)
      } else {
        // Picks the light or dark variant of the unsigned animation, with the default icon as
        // fallback.
        val signedRes = DarkUtils.adaptDarkRes(R.drawable.unsigned, R.drawable.unsigned_dark)
        GlideUtil.loadGif(
          context,
          signedRes, checkinIv, R.drawable.checkin_default_icon, -1
        )
      }
    }
  }

  /**
   * Each call logs one view impression, so every initCheckIn produces one GOLD or TEXT event.
   */
  private fun showGoldCoin() {
    textPointsLayout.visibility = GONE
    checkinIv.visibility = VISIBLE
    loadCheckinIcon()
    recordShowNewCheckIn(NewCheckInStatus.GOLD)

  }

  private fun showTextPoints(accountPoints: Int) {
    checkinIv.visibility = GONE
    textPointsLayout.visibility = VISIBLE
    // Sets the icon only once; later calls keep whatever drawable is already there.
    if (textPointsIcon.drawable == null) textPointsIcon.setImageResource(R.drawable.text_points_icon)

    setTextPoints(accountPoints)
    recordShowNewCheckIn(NewCheckInStatus.TEXT)
  }

  /**
   * Fixes the pill width to fit the widest label, so the width does not change as the digits
   * change. getTextContent(1000) exceeds MAX_POINTS and yields the capped label. An invisible copy
   * is measured on its first layout pass and then removed.
   */
  private fun setTextPoints(accountPoints: Int) {
    val copyView = TextView(context)
    copyView.text = getTextContent(1000)
    copyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.08f)
    copyView.paint.isFakeBoldText = true
    copyView.setBackgroundResource(R.drawable.text_points_bg)
    copyView.visibility = View.INVISIBLE
    val containerLayout = (context as BaseActivity).findViewById<FrameLayout>(android.R.id.content)
    containerLayout.addView(
      copyView,
      0,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    )
    copyView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        copyView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // Fixed 32dp allowance added to the measured label; for example, a 90px label and a 96px
        // allowance give a 186px pill.
        val padding = adjustDp2px(32f)
        val textWidth = padding + copyView.width
        containerLayout.removeView(copyView)
        textPointsLayout.layoutParams.width = textWidth
        realTextPoints.layoutParams.width = textWidth

        // The real text is set only after measuring, so until the next layout pass the pill keeps
        // its old text.
        pointsTextView.text = getTextContent(accountPoints)
      }
    })
  }


  private fun setCheckInClicked() {
    val clickedAccount = "newCheckinClickedAccount_$userId"
    // Read back by clickedToday to choose the icon.
    PrefUtils.setLong(clickedAccount, System.currentTimeMillis())
  }

  private fun recordNewCheckInFail() {
    AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "new_checkin_pullFail", null)
  }

  private fun recordShowNewCheckIn(newCheckInStatus: NewCheckInStatus) {
    // Shared ref pattern with recordClickNewCheckIn; only the event type differs.
    val ref = "new_checkin_$tabTag"

    val analyticParams = AnalyticParams.commonParams()
    analyticParams.addExt("newCheckInStatus", newCheckInStatus.name)

    AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", ref, analyticParams)
    Log.d(TAG, "recordShowNewCheckIn! ref = $ref, newCheckInStatus = ${newCheckInStatus.name}")
  }

  private fun recordClickNewCheckIn(newCheckInStatus: NewCheckInStatus) {
    val ref = "new_checkin_$tabTag"

    val analyticParams = AnalyticParams.commonParams()
    analyticParams.addExt("newCheckInStatus", newCheckInStatus.name)

    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", ref, analyticParams)
    Log.d(TAG, "recordClickNewCheckIn! ref = $ref, newCheckInStatus = ${newCheckInStatus.name}")

  }

  /**
   * Reused buffer holding the window coordinates of the fly target.
   */
  private var targetPosition = intArrayOf(0, 0)

  /**
   * refreshedMap is companion-wide and keyed by iconUrl, so each icon flies at most once per
   * process across all instances.
   */
  private fun startFlyAnim(pointsData: PointsData, icon: Drawable) {
    Log.d(TAG, "startFlyAnim")

    //Prevent repeated refresh
    if (refreshedMap[pointsData.iconUrl] == null) {
      refreshedMap[pointsData.iconUrl] = true

      playIconBezierFlyAnim(pointsData, icon)
    } else {
      // An icon that has flown once is not flown again, but the points still change.
      startTextPointsAnim(pointsData)
    }
  }

  /**
   * The operation is computed before anything updates currentPoints. While the pill is gone (the
   * coin is showing) the change goes to handleCheckinPointsChange; otherwise the pill twinkles.
   */
  private fun startTextPointsAnim(pointsData: PointsData) {
    Log.d(TAG, "startTextPointsAnim")
    val operation = getPointsOperation(pointsData)

    if (textPointsLayout.visibility == View.GONE) {
      handleCheckinPointsChange(pointsData, operation)
    } else {
      playTextPointsTwinkleAnim(operation, pointsData)
    }
  }

  /**
   * Flies a copy of the icon from its spec position to the coin or pill along a curve while
   * shrinking it, then starts the text animation.
   */
  private fun playIconBezierFlyAnim(pointsData: PointsData, icon: Drawable) {
    val iconSpec = pointsData.iconSpec

    val bezierContainer = (context as BaseActivity).findViewById<FrameLayout>(android.R.id.content)
    val layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
    layoutParams.width = iconSpec.width
    layoutParams.height = iconSpec.height
    layoutParams.leftMargin = iconSpec.x
    layoutParams.topMargin = iconSpec.y

    val iconIv = ImageView(context)
    iconIv.setImageDrawable(icon)
    iconIv.alpha = 0.75f
    bezierContainer.addView(iconIv, layoutParams)

    // With the coin visible, the target is its top-left. For the pill, the target is offset so
    // that the icon, scaled to 0.3, sits centred: a 200x60 pill and a 100x100 icon give deltas of
    // 30 and offsets of 85 and 15.
    if (checkinIv.visibility == View.VISIBLE) {
      checkinIv.getLocationInWindow(targetPosition)
    } else {
      realTextPoints.getLocationInWindow(targetPosition)
      val iconSideDelta = iconSpec.width * 0.3f
      val iconBottomDelta = iconSpec.height * 0.3f
      targetPosition[0] += ((realTextPoints.width - iconSideDelta) / 2).toInt()
      targetPosition[1] += ((realTextPoints.height - iconBottomDelta) / 2).toInt()
    }

    val startPos = Point(iconSpec.x, iconSpec.y)
    val endPos = Point(targetPosition[0], targetPosition[1])
    // The control point lies midway in x and 50dp above the target, so the path arcs upward before
    // landing.
    val controlPos = Point(
      (iconSpec.x + targetPosition[0]) / 2,
      targetPosition[1] - dp2px(50f)
    )

    // BezierEvaluator interpolates the Point between start and end using the control point; each
    // frame moves the overlay.
    val bezierTranslateAnim = ValueAnimator.ofObject(BezierEvaluator(controlPos), startPos, endPos)
    bezierTranslateAnim.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
      val point = it.animatedValue as Point
      iconIv.x = point.x.toFloat()
      iconIv.y = point.y.toFloat()
      iconIv.invalidate()
    })
    bezierTranslateAnim.duration = 1500
    bezierTranslateAnim.interpolator = AccelerateDecelerateInterpolator()

    val bezierAnimSet = AnimatorSet()
    val scaleXAnim = ObjectAnimator.ofFloat(iconIv, "scaleX", 0.8f, 0.3f)
      .setDuration(bezierTranslateAnim.duration)
    val scaleYAnim = ObjectAnimator.ofFloat(iconIv, "scaleY", 0.8f, 0.3f)
      .setDuration(bezierTranslateAnim.duration)
    // Top-left pivots make the icon shrink toward the corner that the target offset was computed
    // for.
    iconIv.pivotX = 0f
    iconIv.pivotY = 0f
    bezierAnimSet.playTogether(bezierTranslateAnim, scaleXAnim, scaleYAnim)
    bezierAnimSet.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) {

      }

      override fun onAnimationEnd(animation: Animator) {
        // The overlay is removed before the text animation so that it does not stay on the content
        // frame.
        bezierContainer.removeView(iconIv)
        startTextPointsAnim(pointsData)
      }

      override fun onAnimationCancel(animation: Animator) {

      }

      override fun onAnimationRepeat(animation: Animator) {

      }
    })
    bezierAnimSet.start()
  }

  /**
   * while text-points number changed to the new one, NewCheckinView will count number increase or decrease
   */
  private fun playPointsDanceAnim(pointsData: PointsData) {
    Log.d(TAG, "playPointsDanceAnim pointsData = $pointsData")

    // Each intermediate number is formatted through getTextContent. currentPoints is set to the
    // target right after the count starts, so later comparisons use the final value, not the
    // animated one.
    pointsTextView.withRegxFunc {
      getTextContent(it)
    }.setDuration(1000)
      .startAnimWithNum(currentPoints, pointsData.points)
    currentPoints = pointsData.points
  }

  private fun getPointsOperation(pointsData: PointsData): PointsOperation {
    // For example, current 50 and incoming 80 give PLUS; 80 and 50 give MINUS; equal values give
    // EQUALS.
    return if (pointsData.points > currentPoints) PointsOperation.PLUS else if (pointsData.points < currentPoints) PointsOperation.MINUS else PointsOperation.EQUALS
  }

  /**
   * Reached only while the coin shows. currentPoints is updated first, and only a gain swaps to
   * the pill, starting at zero width and expanding.
   */
  private fun handleCheckinPointsChange(
    pointsData: PointsData,
    pointsOperation: PointsOperation
  ) {
    currentPoints = pointsData.points

    when (pointsOperation) {
      PointsOperation.PLUS -> {
        Log.d(TAG, "handleCheckinPointsChange PointsOperation.PLUS")
        checkinIv.visibility = View.GONE
        textPointsLayout.layoutParams.width = 0
        textPointsLayout.visibility = View.VISIBLE
        play2TextPointsTransitionAnim(pointsData)
      }
      else -> {
        Log.e(
          TAG,
          "Operation is MINUS or EQUALS when in checkin state! nothing will change!"
        )
      }
    }
  }

  /**
   * Grows the pill from zero to the widest-label width over 1500 ms, revealing the new text as a
   * growing prefix, then twinkles once.
   */
  private fun play2TextPointsTransitionAnim(pointsData: PointsData) {
    Log.d(TAG, "play2TextPointsTransitionAnim")
    // measure the widest text with an invisible copy first
    val fakeTextView = TextView(context)
    fakeTextView.text = getTextContent(1000)
    fakeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.08f)
    fakeTextView.paint.isFakeBoldText = true
    fakeTextView.setBackgroundResource(R.drawable.text_points_bg)
    fakeTextView.visibility = View.INVISIBLE
    val containerLayout = (context as BaseActivity).findViewById<FrameLayout>(android.R.id.content)
    containerLayout.addView(
      fakeTextView,
      0,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    )
    fakeTextView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        fakeTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val withoutTextWidth = adjustDp2px(32f)
        val expandAnim = ValueAnimator.ofInt(0, withoutTextWidth + fakeTextView.width)
        containerLayout.removeView(fakeTextView)
        val textContent = getTextContent(pointsData.points)
        expandAnim.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
          realTextPoints.layoutParams.width = (it.animatedValue as Int)
          // The layout width minus the allowance is the room left for text.
          val textWidth = realTextPoints.layoutParams.width - withoutTextWidth
          textPointsLayout.layoutParams.width = withoutTextWidth + textWidth

          // Treats each character as roughly textSize pixels wide; for example, 60px of room at a
          // 30px text size shows 2 characters.
          val charCount = (textWidth / pointsTextView.textSize).toInt()

          // Only a partial prefix is written here; the full text is set in onAnimationEnd.
          if (charCount in 1 until textContent.length) {
            pointsTextView.text = textContent.substring(0, charCount)
          }

          realTextPoints.requestLayout()
        })
        expandAnim.addListener(object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator) {

          }

          override fun onAnimationEnd(animation: Animator) {
            pointsTextView.text = textContent
            playTextPointsTwinkleAnim(PointsOperation.EQUALS, pointsData)
          }

          override fun onAnimationCancel(animation: Animator) {

          }

          override fun onAnimationRepeat(animation: Animator) {

          }
        })
        expandAnim.duration = 1500L
        expandAnim.interpolator = AccelerateDecelerateInterpolator()
        // Starts empty because the pill starts at zero width.
        pointsTextView.text = null
        expandAnim.start()
      }
    })
  }

  /**
   * Overlays a pill-shaped view at the pill's window position and size, and pulses its scale and
   * alpha twice over 2000 ms.
   */
  internal fun playTextPointsTwinkleAnim(
    pointsOperation: PointsOperation,
    pointsData: PointsData
  ) {
    Log.d(TAG, "playTextPointsTwinkleAnim")
    val twinklePos = intArrayOf(0, 0)
    realTextPoints.getLocationInWindow(twinklePos)

    val targetWidth = realTextPoints.width
    val targetHeight = realTextPoints.height
    val twinkleViewLp = FrameLayout.LayoutParams(targetWidth, targetHeight)
    twinkleViewLp.leftMargin = twinklePos[0]
    twinkleViewLp.topMargin = twinklePos[1]

    val twinkleView = View(context)
    twinkleView.background = resources.getDrawable(R.drawable.text_points_bg)
    val containerLayout = (context as BaseActivity).findViewById<FrameLayout>(android.R.id.content)
    containerLayout.addView(twinkleView, twinkleViewLp)

    val scaleXHolder =
      PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.47f, 1.0f, 1.47f, 1.0f)
    val scaleYHolder =
      PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.81f, 1.0f, 1.81f, 1.0f)
    val alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.0f, 0.4f, 0.0f, 0.4f, 0.0f)
    val twinkleViewObjectAnimator: ObjectAnimator =
      ObjectAnimator.ofPropertyValuesHolder(twinkleView, scaleXHolder, scaleYHolder, alphaHolder)
    twinkleViewObjectAnimator.duration = 2000L
    twinkleViewObjectAnimator.addUpdateListener {
      // On cancel, the listener removes the overlay and moves currentPoints to the target, so the
      // next comparison starts from the new value.
      if (!visibleToUser) {
        twinkleViewObjectAnimator.cancel()
      }
    }
    twinkleViewObjectAnimator.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) {
      }

      override fun onAnimationEnd(animation: Animator) {
        containerLayout.removeView(twinkleView)
      }

      override fun onAnimationCancel(animation: Animator) {
        containerLayout.removeView(twinkleView)
        currentPoints = pointsData.points
      }

      override fun onAnimationRepeat(animation: Animator) {
      }
    })

    when (pointsOperation) {
      // A drop gets no twinkle: a positive result counts down, and zero or less resets
      // currentPoints to 0 and collapses back to the coin.
      PointsOperation.MINUS -> {
        Log.d(
          TAG,
          "minus, only change text(might play transition anim) without twinkle anim!"
        )
        containerLayout.removeView(twinkleView)

        if (pointsData.points > 0) playPointsDanceAnim(pointsData) else {
          currentPoints = 0
          play2CheckinTransitionAnim()
        }
      }
      PointsOperation.EQUALS -> {
        Log.d(TAG, "equals")
        // Twinkle only; currentPoints already equals the incoming value.
        twinkleViewObjectAnimator.start()
      }
      PointsOperation.PLUS -> {
        // The sign label sits 28dp right of the pill's left edge and 0.4 pill heights plus 1.5dp
        // above its top; it fades in and out over half the twinkle time, and when it ends the
        // count animation runs.
        val pointsSignViewLp = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
        pointsSignViewLp.leftMargin =
          twinklePos[0] + adjustDp2px(28f)
        pointsSignViewLp.topMargin = (twinklePos[1] - 0.4 * (realTextPoints.height)).toInt() + adjustDp2px(1.5f)
        val pointSignView = TextView(context)
        // For example, current 50 and incoming 80 give "+30".
        pointSignView.text = (if (pointsData.points >= currentPoints) "+" else "-") +
          (pointsData.points - currentPoints)
        pointSignView.setTextColor(resources.getColor(R.color.white))
        pointSignView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f)
        pointSignView.paint.isFakeBoldText = true
        val pointSignViewObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
          pointSignView,
          PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f, 0.0f)
        )
        pointSignViewObjectAnimator.duration = twinkleViewObjectAnimator.duration / 2
        pointSignViewObjectAnimator.addUpdateListener {
          if (!visibleToUser) {
            pointSignViewObjectAnimator.cancel()
          }
        }
        pointSignViewObjectAnimator.addListener(object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator) {
            // Added only once the animation starts, and removed on end or cancel.
            containerLayout.addView(pointSignView, pointsSignViewLp)
          }

          override fun onAnimationEnd(animation: Animator) {
            containerLayout.removeView(pointSignView)
            playPointsDanceAnim(pointsData)
          }

          override fun onAnimationCancel(animation: Animator) {
            containerLayout.removeView(pointSignView)
            currentPoints = pointsData.points
          }

          override fun onAnimationRepeat(animation: Animator) {
          }
        })

        val twinkleAnimSet = AnimatorSet()
        twinkleAnimSet.playTogether(
          twinkleViewObjectAnimator,
          pointSignViewObjectAnimator
        )
        twinkleAnimSet.start()
      }
    }
  }


  /**
   * Shrinks the pill from its current width to 0 over 1500 ms, trimming its text, then hides it
   * and reloads the coin.
   */
  fun play2CheckinTransitionAnim() {
    Log.d(TAG, "play2CheckinTransitionAnim")
    val minTextContainerWidth = adjustDp2px(32f)

    val shrinkAnim = ValueAnimator.ofInt(realTextPoints.width, 0)
    // The text is captured once so that each frame trims from the full label rather than from an
    // already trimmed one.
    val pointsText = pointsTextView.text
    shrinkAnim.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
      realTextPoints.layoutParams.width = (it.animatedValue as Int)
      textPointsLayout.layoutParams.width = realTextPoints.layoutParams.width

      // For example, a width of 150 with a 96 allowance and a 27px text size keeps 2 characters.
      val charCount =
        ((realTextPoints.layoutParams.width - minTextContainerWidth) / pointsTextView.textSize).toInt()

      if (charCount in 1 until pointsText.length) {
        pointsTextView.text = pointsText.subSequence(0, charCount).toString()
      }

      realTextPoints.requestLayout()
    })
    shrinkAnim.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) {

      }

      override fun onAnimationEnd(animation: Animator) {
        // The coin icon is loaded again because it may never have been loaded while the pill
        // showed.
        textPointsLayout.visibility = View.GONE
        checkinIv.visibility = View.VISIBLE

        loadCheckinIcon()

      }

      override fun onAnimationCancel(animation: Animator) {

      }

      override fun onAnimationRepeat(animation: Animator) {

      }
    })
    shrinkAnim.duration = 1500L
    shrinkAnim.interpolator = AccelerateDecelerateInterpolator()
    shrinkAnim.start()
  }


  /**
   * Values above MAX_POINTS use the capped string with 999: 1000 gives the capped label, and 999
   * gives the normal label showing 999.
   */
  fun getTextContent(accountPoints: Int): String = when {
    accountPoints > MAX_POINTS -> {
      String.format(resources.getString(R.string.max_text_points), MAX_POINTS)
    }
    else -> {
      String.format(resources.getString(R.string.text_points), accountPoints)
    }
  }

  /**
   * The URL comes from the last successful response and is shared by all instances; without it,
   * only a weak-network toast appears.
   */
  private fun jumpUrl() {

    if (pointsMallUrl.isNullOrEmpty()) {
      MarketApp.showToast(
        resources.getString(R.string.weak_network_tips_60),
        Toast.LENGTH_SHORT
      )
      return
    }

    pointsMallUrl?.let {
      // The mall URL is encoded as the url parameter of the app's browse link and opened with a
      // view intent.
      val intentUrl = "mimarket://browse?url=${Uri.encode(it)}"
      context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(intentUrl)))
    }
  }

  /**
   * Returns the bundled fly drawable on every call; pointsData is not read.
   */
  private fun createIcon(pointsData: PointsData): Drawable? {
    return resources.getDrawable(R.drawable.new_checkin_fly_default)
  }

  /**
   * Every field here is shared by all instances in the process and outlives any single view.
   */
  companion object {
    private val userPointsPulled = mutableMapOf<String, Boolean>()

    private val refreshedMap = hashMapOf<String, Boolean>()
    private const val MAX_POINTS = 999

    /**
     * Baseline for PLUS, MINUS and EQUALS; it is written by onSuccess, handleCheckinPointsChange,
     * the count animation, the collapse path and animation cancels.
     */
    internal var currentPoints = 0


    private const val TAG = "NewCheckInView"
    private var pointsMallUrl: String? = null

  }
}
