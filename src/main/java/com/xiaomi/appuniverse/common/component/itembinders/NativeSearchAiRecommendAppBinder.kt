package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 搜索相关：AI推荐样式，单行的多应用图标样式
 */
class NativeSearchAiRecommendAppBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
    MultiItemListAppsBinder(iNativeContext) {

}
