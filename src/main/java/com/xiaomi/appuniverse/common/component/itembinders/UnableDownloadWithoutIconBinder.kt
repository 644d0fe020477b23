/*
 * Gives UnableDownloadWithoutIconComponent items their own binder type, with all binding inherited
 * unchanged from BaseNativeComponentBinder and the fragment context.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.UnableDownloadWithoutIconComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class UnableDownloadWithoutIconBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<UnableDownloadWithoutIconComponent>(iNativeContext)
