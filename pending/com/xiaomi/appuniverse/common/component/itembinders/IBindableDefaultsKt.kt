package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig

fun IBindable.adaptTheme(iNativeContext: INativeFragmentContext<*>) {
    // A theme config takes precedence. Dark mode is applied only when none is set.
    iNativeContext.themeConfig?.let { adaptTheme(it) } ?: adaptDarkMode()
}

fun IBindable.onBindItem(
    iNativeContext: INativeFragmentContext<*>,
    data: BaseNativeBean,
    position: Int = 0,
    initRefInfo: Boolean = true
) {
    // Ref info is set before theming and binding, so onBindData can use it.
    if (initRefInfo) {
        data.initRefInfo(iNativeContext, position)
    }
    adaptTheme(iNativeContext)
    onBindData(iNativeContext, data, position)
}

fun IBindable.adaptDarkMode() {

}

fun IBindable.adaptTheme(themeConfig: ThemeConfig) {

}
