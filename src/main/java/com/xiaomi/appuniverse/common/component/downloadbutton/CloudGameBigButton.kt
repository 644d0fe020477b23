package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.DarkUtils

/**
 * Full-width button that starts a cloud game. It shows the cloud play label until setBtnText
 * gives the app's own button text.
 */
class CloudGameBigButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundResource(
            DarkUtils.adaptDarkRes(
                R.drawable.detail_btn_cloud_play_bg_v3,
                R.drawable.detail_btn_cloud_play_bg_v3_dark
            )
        )
        setText(R.string.cloud_game_detail_btn)
    }

    fun setBtnText(text: String) {
        setText(text)
    }
}
