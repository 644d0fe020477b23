/*
 * Adds nothing of its own; all of its behaviour comes from AladdinAppBannerBinder and the binder
 * above it.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class AladdinMultiPicDownloadBottomItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>)
    : AladdinAppBannerBinder(iNativeContext)
