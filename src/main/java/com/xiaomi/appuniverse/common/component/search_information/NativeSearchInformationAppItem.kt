/*
 * Shows an app item whose extra text line holds the bound bean's asset title, on top of the
 * binding done by CardsAppItemView, and overrides the icon radius, icon size and tag count the
 * base view reads. The text view is looked up in onFinishInflate, so that must run before
 * onBindData for the title to appear.
 */
package com.xiaomi.appuniverse.common.component.search_information

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.cards.CardsAppItemView
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

class NativeSearchInformationAppItem constructor(context: Context, attrs: AttributeSet?) :
        CardsAppItemView(context, attrs) {

    /**
     * Stays null until onFinishInflate finds it; while null, or if the id is absent from the
     * layout, binding skips the title.
     */
    private var informationText: TextView? = null

    override fun onBindData(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: BaseNativeBean, position: Int
    ) {
        super.onBindData(iNativeContext, data, position)

        (data as? AppInfoNative)?.let {
            informationText?.text = it.assetTitle
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        informationText = findViewById(R.id.informationText)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(4.3636365f)
    }

    override fun getAppIconSize(): Int {
        return dp2Px(21.818182f)
    }

    /**
     * The base view receives zero as its tag count.
     */
    override fun canShowTagCount(): Int {
        return 0
    }
}
