/*
 * Binds a BaseNativeComponent through BaseNativeComponentBinder with the given fragment context,
 * adding no behaviour of its own.
 */
package com.xiaomi.appuniverse.common.component.search_app_popular_games

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeComponentBinder
import com.xiaomi.appuniverse.ui.BaseFragment

public class LittleGameAladdinBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<BaseNativeComponent>(iNativeContext)
