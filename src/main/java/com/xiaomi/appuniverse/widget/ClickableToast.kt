/*
 * Shows a toast-like popup near the bottom of an activity that closes after two seconds. The text
 * may carry one clickable span. A custom touch listener turns a short tap on the text into a
 * `ClickableSpan` click by mapping the touch point to a text offset. A `CountDownTimer` dismisses
 * the popup and unregisters the lifecycle callback. If the activity is destroyed first, that
 * callback cancels the timer. `showCommonToast` is the same path without a span.
 */
package com.xiaomi.appuniverse.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import kotlin.math.abs

private const val TAG = "ClickableToast"

/**
 * Needed because the text view has no link movement method. A tap whose DOWN and UP stay within 8
 * px is resolved to a character offset, and the first clickable span there is invoked.
 */
@SuppressLint("ClickableViewAccessibility")
private fun setTouchListener(textView: TextView) {
    textView.setOnTouchListener(object : View.OnTouchListener {
        var downX = 0F
        var downY = 0F
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            val text = textView.text
            if (text is Spanned) {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    downX = event.x
                    downY = event.y
                    // Consuming DOWN is required, or the view would not receive the matching UP.
                    return true
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    val touchEventUpX = event.x.toInt()
                    val touchEventUpY = event.y.toInt()
                    // A move of more than 8 px on either axis is not a tap. Down at (10,10) and up
                    // at (19,10) gives 9 > 8, so the touch is ignored.
                    if (abs(downX - touchEventUpX) > 8 || abs(downY - touchEventUpY) > 8) {
                        return false
                    }
                    var x = touchEventUpX
                    var y = touchEventUpY
                    // Converts view coordinates to text-layout coordinates by removing padding and
                    // adding scroll.
                    x -= textView.totalPaddingLeft
                    y -= textView.totalPaddingTop
                    x += textView.scrollX
                    y += textView.scrollY
                    val layout = textView.layout
                    val line = layout.getLineForVertical(y)
                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                    // `getSpans(off, off)` returns the spans touching that offset. Only the first
                    // is clicked. The result is `true` only if a span was found.
                    return text.getSpans(off, off, ClickableSpan::class.java)
                        .apply {
                            if (isNotEmpty()) {
                                this[0].onClick(textView)
                            }
                        }.isNotEmpty()
                }
            }
            return false
        }
    })
}

/**
 * `clickableStart` and `clickableEnd` must form a valid range in `content`. The span is set on the
 * caller's builder itself.
 */
fun showClickableToast(
    uiContext: UIContext<Activity?>?,
    content: SpannableStringBuilder,
    clickableSpan: ClickableSpan?,
    clickableStart: Int,
    clickableEnd: Int
) {
    // Nothing is shown without an activity or with empty text.
    if (uiContext?.context() == null || content.isEmpty()) {
        return
    }
    var lifeCycleObserverCallback: LifeCycleObserverCallback? = null
    var popupWindow: PopupWindow? = null
    var parent: View?

    val toastView =
        LayoutInflater.from(AppGlobals.getContext()).inflate(R.layout.clickable_toast_view, null)
    val contentTextView = toastView.findViewById<TextView>(R.id.content)
    setTouchListener(contentTextView)
    clickableSpan?.let {
        content.setSpan(
            clickableSpan,
            clickableStart,
            clickableEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    contentTextView.text = content
    //进行坐标的测量等
    val screenSize = ScreenUtils.getScreenSize(AppGlobals.getContext())
    // Width is capped at the screen width minus 72.73 dp and height is unbounded, so the popup
    // fits its content.
    toastView.measure(
        View.MeasureSpec.makeMeasureSpec(
            screenSize[0] - ResourceUtils.dp2px(72.73f),
            View.MeasureSpec.AT_MOST
        ),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    val w = toastView.measuredWidth
    val h = toastView.measuredHeight

    // The last argument makes the popup focusable. Together with outside-touchable, that lets a
    // touch outside dismiss it.
    popupWindow = PopupWindow(toastView, w, h, true)
    popupWindow!!.isOutsideTouchable = true
    popupWindow!!.isTouchable = true
    parent = uiContext.context()?.window?.decorView

    // Runs 2000 ms with 1000 ms ticks. The ticks do nothing; only `onFinish` matters.
    val countDownTimer = object : CountDownTimer(2000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            lifeCycleObserverCallback?.let {
                uiContext.removeLifeCycleCallback(it)
            }
            lifeCycleObserverCallback = null
            popupWindow?.dismiss()
            popupWindow = null
        }
    }

    lifeCycleObserverCallback = object : LifeCycleObserverCallback {
        // Cancelling the timer stops `onFinish` from running after the activity is gone.
        override fun onDestroy() {
            super.onDestroy()
            countDownTimer.cancel()
            uiContext.removeLifeCycleCallback(this)
            lifeCycleObserverCallback = null
        }
    }

    // The popup shows only when the decor view exists, screen size has two entries and the
    // activity is active. Otherwise the timer never starts.
    if (parent != null && screenSize.size == 2 && ActivityMonitor.isActive(uiContext.context())) {
        // The y offset counts up from the bottom edge. With h=120 px and 92 dp at density 3 (276
        // px), the popup sits 396 px above the bottom.
        val yoff = h + ResourceUtils.dp2px(92f)
        try {
            popupWindow?.showAtLocation(parent, Gravity.BOTTOM, 0, yoff)
            countDownTimer.start()
        } catch (e: Exception) {
            Log.e(TAG, "show clickable toast with exception ${e.message}")
        }
    }
    // This is registered even when the popup was not shown. In that case only `onDestroy` removes
    // it.
    uiContext.addLifeCycleCallback(lifeCycleObserverCallback!!)
}

fun showCommonToast(uiContext: UIContext<Activity?>?, content: SpannableStringBuilder) {
    // The zero range is never used, because a null span skips `setSpan`.
    showClickableToast(uiContext, content, null, 0, 0)
}
