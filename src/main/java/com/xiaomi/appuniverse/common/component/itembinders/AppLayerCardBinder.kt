/*
 * Binds AppLayerCardComponent entirely through ListShowMoreBinder and adds no behaviour; only the
 * component type is fixed here.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppLayerCardComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class AppLayerCardBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : ListShowMoreBinder<AppLayerCardComponent>(iNativeContext) {}
