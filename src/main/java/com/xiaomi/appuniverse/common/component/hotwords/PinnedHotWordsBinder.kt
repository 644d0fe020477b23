/*
 * Pinned hot-words binder that adds nothing to VerticalHotWordsBinder.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class PinnedHotWordsBinder : VerticalHotWordsBinder {
    constructor(iNativeContext: INativeFragmentContext<BaseFragment>) : super(iNativeContext)
}
