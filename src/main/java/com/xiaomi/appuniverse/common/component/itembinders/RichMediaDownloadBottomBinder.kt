/*
 * Has no members of its own; all binding and clicks come from BusinessAladdinAppBinder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class RichMediaDownloadBottomBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BusinessAladdinAppBinder(iNativeContext)
