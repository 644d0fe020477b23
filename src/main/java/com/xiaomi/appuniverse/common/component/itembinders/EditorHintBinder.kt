/*
 * Binds DetailTabAppInfoComponent items purely through BaseNativeComponentBinder, the same
 * component type DetailTabAppInfoBinder uses. It has no overrides of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailTabAppInfoComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class EditorHintBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<DetailTabAppInfoComponent>(iNativeContext)
