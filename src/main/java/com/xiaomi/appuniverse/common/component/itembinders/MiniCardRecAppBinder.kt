package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 *
 * 小卡片的应用列表
 *
 */
class MiniCardRecAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext)
