/*
 * Shows an app's last update time, formatted as yyyy.MM.dd inside the app_detail_other_update_time
 * string. bindData stores the context and then renders, and a null time leaves the current text
 * untouched.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.text.Html
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TimeUtils

/**
 * @des 应用信息更新时间
 */
class UpdateTimeTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    /**
     * 初始化更新时间信息
     */
    private fun initView(updateTime: Long?) {
        if (updateTime == null) {
            return
        }
        // In checkEnOrBoLocale locales the view may use two lines, and the text is broken before
        // its last ten characters.
        if (AppDetailUtils.checkEnOrBoLocale()) {
            maxLines = 2
            val targetString = String.format(
                    resources.getString(R.string.app_detail_other_update_time),
                    TimeUtils.millis2String(updateTime, "yyyy.MM.dd")
            )
            //在末尾10个字符前换行以确保2行显示
            val lengthString = 10
            // The date pattern is exactly 10 characters, so if the string ends with the date, a
            // 24-character result splits at 14 and the whole date moves to line two.
            val lengthCartInfo: Int = targetString.length
            val info = ((targetString.substring(0, lengthCartInfo - lengthString)
                    + "<br>"
                    + targetString.substring(lengthCartInfo - lengthString, lengthCartInfo))
                    )
            // The inserted break is an HTML br tag, so the string is parsed as HTML rather than
            // set as plain text.
            text = Html.fromHtml(info)
        } else {
            val versionDateString = String.format(
                resources.getString(R.string.app_detail_other_update_time),
                TimeUtils.millis2String(updateTime, "yyyy.MM.dd")
            )
            text = versionDateString
        }

    }

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        updateTime: Long?
    ) {
        this.iNativeContext = iNativeContext
        initView(updateTime)
    }
}
