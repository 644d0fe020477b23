/*
 * Card variant that adds a description line. After the base content is set, it shows the model's
 * cardDesc when CmsVideoManager allows app info and hides it otherwise. With no model, the line is
 * left as it was.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager

class CmsVideoWithNode: BaseCmsVideoView {
    private var cardDesc : TextView? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        cardDesc = findViewById(R.id.card_desc_tv)
    }

    override fun setContentView() {
        super.setContentView()
        model?.let {
            if (!CmsVideoManager.needShowAppInfo) {
                cardDesc?.visibility = View.GONE
            } else {
                cardDesc?.apply {
                    text = it.cardDesc
                    visibility = View.VISIBLE
                }
            }
        }
    }
}
