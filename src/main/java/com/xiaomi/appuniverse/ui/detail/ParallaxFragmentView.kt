/*
 * Moves a background child at a fraction of a foreground scroll view's speed, giving a parallax
 * effect. The constructor reads the parallax factor and the two child ids from XML attributes.
 * Once inflation finishes, both children are looked up by id. If both exist, the background is
 * kept and, when the foreground is a ZoomInScrollView, a scroll listener is registered on it. Each
 * scroll event then sets the background's y to minus the scroll offset times the factor.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Log

class ParallaxFragmentView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var backgroundView: View? = null
    // Parallax factor kept within 0..1 by setParallaxOffset, and 0.2 unless the XML supplies a
    // valid value.
    private var mParallaxOffset = PARALLAX_OFFSET_DEFAULT
    // The value -1 equals View.NO_ID, so findViewById returns null for it and no wiring happens
    // when the attribute is absent.
    private var bgViewId = -1
    private var scrollViewId = -1

    // Created once and registered on the foreground view, so every scroll event reuses this one
    // listener.
    private val scrollListener = object : OnScrollListener {
        override fun onScroll(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {

            backgroundView?.apply {
                // For example, scrollY 100 with factor 0.2 puts the background at y = -20, so it
                // moves up one fifth as far as the content.
                y = -scrollY.toFloat() * mParallaxOffset
            }

        }
    }


    companion object {
        private val TAG = ParallaxFragmentView::class.java.simpleName
        private const val PARALLAX_OFFSET_DEFAULT = 0.2f
    }

    init {


        // The attribute array must be recycled after reading, which the finally block ensures even
        // if a read throws.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ParallaxFragmentView, 0, 0
        )

        // styleable indices: 0 background view id, 1 parallax offset, 2 scroll view id
        try {
            setParallaxOffset(
                typedArray.getFloat(
                    1,
                    PARALLAX_OFFSET_DEFAULT
                )
            )
            bgViewId =
                typedArray.getResourceId(0, bgViewId)
            scrollViewId =
                typedArray.getResourceId(
                    2,
                    scrollViewId
                )
        } catch (e: java.lang.Exception) {
            // A failed read only logs, leaving the defaults in place.
            Log.e(TAG, e.message, e)
        } finally {
            typedArray.recycle()
        }
    }


    // After this is set, the scroll listener starts moving this view.
    private fun initBackgroundView(background: View) {
        this.backgroundView = background
    }

    private fun initChildViews() {
        // Nothing is wired unless there are at least two direct children, even when the ids would
        // resolve deeper in the tree.
        if (childCount >= 2) {
            var bgv = findViewById<View>(bgViewId)
            var fgv = findViewById<View>(scrollViewId)

            // Both views must be found; with only one, neither role is set up.
            if (bgv != null && fgv != null) {
                initBackgroundView(bgv)
                initForegroundView(fgv)
            }
        }


    }

    private fun initForegroundView(foreground: View) {
        // Any other foreground view type gets no listener, so the background then stays still.
        if (foreground is ZoomInScrollView) {
            (foreground as ZoomInScrollView).apply {
                layoutParams = this.layoutParams
                addScrollListener(scrollListener)
                setFillViewport(true)
            }
        }


    }

    private fun setParallaxOffset(offset: Float) {
        // The range check is inclusive, so 0 and 1 are kept, while 1.5 or -0.1 fall back to 0.2.
        mParallaxOffset = if (offset in 0.0..1.0) offset.toFloat() else PARALLAX_OFFSET_DEFAULT
    }

    // The children are looked up only here, because the XML children do not exist yet when the
    // constructor runs.
    override fun onFinishInflate() {
        super.onFinishInflate()
        initChildViews()
    }
}
