/*
 * Gives the horizontal suggested-apps item, which the base view renders, an icon size taken from a
 * dimension resource and a fixed corner radius of 36.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView

class SuggestHorizontalAppsItemView(context : Context, attrs: AttributeSet?):BaseHorizontalItemView(context, attrs){
    override fun getAppIconSize() = resources.getDimensionPixelSize(R.dimen.dp_61_09)

    override fun getAppIconRadius() = 36
}
