/*
 * Adds nothing to BaseNativeComponentBinder for GameCloseTestComponent, so binding and clicks
 * follow the base class as it stands.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.business_ui.detail.GameCloseTestComponent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class GameCloseTestBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<GameCloseTestComponent>(iNativeContext)
