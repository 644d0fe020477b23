/*
 * Binds CarExploreComponent items, relying entirely on the base native component binder.
 */
package com.xiaomi.appuniverse.common.component.car_explore

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeComponentBinder
import com.xiaomi.appuniverse.ui.BaseFragment

class CarExploreBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>,
) : BaseNativeComponentBinder<CarExploreComponent>(iNativeContext)
