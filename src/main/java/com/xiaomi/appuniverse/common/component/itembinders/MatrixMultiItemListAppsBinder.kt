package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 *
 * 矩阵的多条应用列表
 *
 */
class MatrixMultiItemListAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    MultiItemListAppsBinder(iNativeContext)
