package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 原生的加载全部列表　
 */
class LoadMoreEndBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : SingleItemListAppsBinder(iNativeContext) {

}
