package com.xiaomi.appuniverse.common.component.downloadbutton

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.widget.TextView

/**
 * Label of an action button. It keeps the TextView's text appearance and typeface for its paint,
 * but draws currentText itself with drawTextView instead of the TextView text.
 */
@SuppressLint("ViewConstructor", "AppCompatCustomView")
abstract class BaseTextView(context: Context, config: ActionContainerConfig) : TextView(context) {

    var baseViewConfig: ActionContainerConfig = config
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Null until the owner sets a label; setting a different text redraws the view.
     */
    var currentText: String? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        initView()
    }

    /**
     * Called once from the constructor, before the subclass's own property initializers run.
     */
    abstract fun initView()

    abstract fun drawTextView(canvas: Canvas)

    override fun onDraw(canvas: Canvas) {
        drawTextView(canvas)
    }
}
