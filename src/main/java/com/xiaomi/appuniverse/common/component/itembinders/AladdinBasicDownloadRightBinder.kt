/*
 * Adds no members; its clicks, exposure and binding are all inherited from AladdinAppBinder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class AladdinBasicDownloadRightBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : AladdinAppBinder(iNativeContext)
