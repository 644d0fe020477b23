/*
 * A text view that renders an editor hint bean in a native component list. onBindData keeps the
 * bean for analytics and picks a title, falling back to a string resource. It fills a dark-mode or
 * normal format string with the title and hint, then converts the result with getHtmlStyleText.
 * adaptDarkMode and adaptTheme change only the background and, for themes, the text color.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.finalTextSize
import com.xiaomi.appuniverse.util.TextUtils

class EditorHintView(
        context: Context,
        attributeSet: AttributeSet? = null
) : AppCompatTextView(context, attributeSet), IBindable, ISimpleAnalyticInterface {
    /**
     * Set in onBindData; getItemRefInfoInterface throws if it is called before any binding.
     */
    private lateinit var editorHintInfo: EditorHintInfo

    override fun adaptDarkMode() {
        // The pop-up background is applied only for the direct-mail style; other styles keep their
        // current background.
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.drawable.shape_app_detail_editor_hint_pop_up_bg)
        }
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        setBackgroundResource(R.drawable.shape_app_detail_editor_hint_bg_dark)
        // The text color changes only when the theme supplies one, while the background is
        // switched regardless.
        if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(themeConfig.textColor)) {
            setTextColor(ColorUtils.stringToColorInt(themeConfig.textColor, "cc"))
        }
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Throws ClassCastException if any other bean type is bound here.
        val editorHintInfo = data as EditorHintInfo
        this.editorHintInfo = editorHintInfo
        // The text size is set only in elder mode, with the value passed through finalTextSize.
        if (ElderChecker.isElderMode()) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, finalTextSize(13.09f))
        }
        val title = if (TextUtils.isEmpty(editorHintInfo.title)) {
            resources.getString(R.string.app_detail_editor)
        } else {
            editorHintInfo.title
        }
        val content = if (Client.isEnableDarkMode()) {
            String.format(
                    resources.getString(R.string.app_detail_editor_hint_dark),
                    title,
                    editorHintInfo.editorHint
            )
        } else {
            String.format(
                    resources.getString(R.string.app_detail_editor_hint),
                    title,
                    editorHintInfo.editorHint
            )
        }
        text = com.xiaomi.appuniverse.util.TextUtils.getHtmlStyleText(content)
        // The tracked item name is always the editor label, even when a custom title was shown.
        data.itemRefInfo.addLocalOneTrackParams("item_name", resources.getString(R.string.app_detail_editor))
    }

    override fun getItemRefInfoInterface(): EditorHintInfo {
        return editorHintInfo
    }

}
