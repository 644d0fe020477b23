/*
 * Gives UnableDownloadWithIconComponent items their own binder type, with all binding inherited
 * unchanged from BaseNativeComponentBinder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.UnableDownloadWithIconComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class UnableDownloadWithIconBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<UnableDownloadWithIconComponent>(iNativeContext)
