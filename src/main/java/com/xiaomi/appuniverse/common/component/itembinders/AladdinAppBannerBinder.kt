/*
 * Adds nothing to SearchTopAdRichMediaAppBannerBinder; it is open so that the Aladdin item binders
 * can extend it.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

open class AladdinAppBannerBinder(iNativeContext: INativeFragmentContext<BaseFragment>)
    :SearchTopAdRichMediaAppBannerBinder(iNativeContext) {
}
