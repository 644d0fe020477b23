/*
 * Specializes the native binder adapter for bean items, changing only its isChildOfRecycleView
 * answer, which it reports as true.
 */
package com.xiaomi.appuniverse.common.component.base

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.ui.BaseFragment

class BaseBeanBinderAdapter<T : BaseNativeBean>(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBinderAdapter<T>(iNativeContext)
{
    override fun isChildOfRecycleView(): Boolean
    {
        return true
    }
}
