package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 *
 * 多条应用列表
 *
 */
class NativeHomeFirstFeatureBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    MultiItemListAppsBinder(iNativeContext)
