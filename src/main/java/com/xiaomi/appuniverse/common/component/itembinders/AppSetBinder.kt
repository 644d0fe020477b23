/*
 * Binds AppSetComponent items entirely through ListShowMoreBinder's behavior. This class only
 * fixes the component type and passes the fragment context up.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppSetComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class AppSetBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : ListShowMoreBinder<AppSetComponent>(iNativeContext)
