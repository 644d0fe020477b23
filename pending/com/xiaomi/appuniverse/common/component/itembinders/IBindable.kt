package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment

interface IBindable {

    /**
     * position defaults to 0 when the caller omits it.
     */
    fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int = 0)

    fun onBindItem(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int, autoInitRefInfo: Boolean)

    /**
     * One overload reads the theme from the fragment context, the other takes an explicit
     * ThemeConfig. Dark mode is adapted separately.
     */
    fun adaptTheme(iNativeContext: INativeFragmentContext<BaseFragment>)

    fun adaptTheme(themeConfig: ThemeConfig)

    fun adaptDarkMode()

}
