/*
 * Takes every touch inside this layout and hands it on. Taps go to clickView, and drags go to
 * seekBar, so dragging over the cover moves the progress bar. The owner must assign seekBar and
 * clickView, or the events are dropped.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar

/**
 * 扩大短剧进度条触摸区域。
 * SeekBar + cover -> SeekBarTouchDelegateView -> SeekBar + cover
 *
 * 比如点击拖动封面，等价于点击拖动进度条。点击seekBar，等价于点击封面。
 */
class SeekBarTouchDelegateView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
  RelativeLayout(context, attrs) {

  private var downX = 0f
  private var isMoved = false
  var seekBar: SeekBar? = null
  var clickView: View? = null
  private var lastEvent: MotionEvent? = null

  override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
    // Returning true sends all gestures here, so children never get them directly.
    return true
  }

  @SuppressLint("Recycle")
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    event ?: return false
    // Stops ancestors from taking the drag as a scroll.
    requestDisallowInterceptTouchEvent(true)
    // The first MOVE still reaches clickView, because isMoved is only set after this check.
    if (!isMoved) {
      // 只要一发生过移动就不给子View转发点击事件
      clickView?.dispatchTouchEvent(event)
    }
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        lastEvent = MotionEvent.obtain(event)
      }

      MotionEvent.ACTION_MOVE -> {
        // seekBar never gets the DOWN, so its first event of a drag is a MOVE.
        seekBar?.dispatchTouchEvent(event)
        isMoved = true
        lastEvent = null
      }

      MotionEvent.ACTION_UP -> {
        // lastEvent is cleared by every MOVE, so in practice this checks only whether the finger
        // moved.
        if (lastEvent == null && isMoved) {
          // 移动过才把抬起事件交给进度条
          seekBar?.dispatchTouchEvent(event)
        }
        // Resets state so the next gesture starts as a tap.
        downX = 0f
        isMoved = false
        lastEvent = null
      }
    }
    return true
  }
}
