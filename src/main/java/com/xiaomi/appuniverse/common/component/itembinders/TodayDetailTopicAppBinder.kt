/*
 * Binds TodayDetailTopicAppComponent items purely through inherited BaseNativeComponentBinder
 * behaviour, adding no overrides or state of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.TodayDetailTopicAppComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class TodayDetailTopicAppBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<TodayDetailTopicAppComponent>(iNativeContext)
