/*
 * Defines how a view binds bean data. onBindItem optionally initializes the bean's ref info,
 * applies the theme and then calls onBindData, which implementors supply. The theme goes to
 * adaptTheme(ThemeConfig) when the context has a theme config, and to adaptDarkMode otherwise;
 * both do nothing by default.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment

interface IBindable {

    fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int = 0)

    fun onBindItem(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int = 0,
        autoInitRefInfo: Boolean = true
    ) {
        // Ref info is initialized before onBindData runs. Pass false to keep the bean's existing
        // ref info.
        if (autoInitRefInfo) {
            data.initRefInfo(iNativeContext, position)
        }
        adaptTheme(iNativeContext)
        onBindData(iNativeContext, data, position)
    }

    fun adaptTheme(iNativeContext: INativeFragmentContext<BaseFragment>) {
        iNativeContext.themeConfig?.let { adaptTheme(it) } ?: adaptDarkMode()
    }

    fun adaptTheme(themeConfig: ThemeConfig) {

    }

    fun adaptDarkMode() {

    }

}

/**
 * Binds a view that stands outside an adapter, the same way the binders bind their items.
 */
fun IBindable.bindComponent(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int
) {
    // Uses the default autoInitRefInfo of true, so ref info is always initialized on this path.
    onBindItem(iNativeContext, data, position)
}
