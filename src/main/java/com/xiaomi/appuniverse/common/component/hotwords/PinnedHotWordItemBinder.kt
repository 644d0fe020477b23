/*
 * Pinned hot-word item binder that also registers hot_word_root for child click handling.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class PinnedHotWordItemBinder : HotWordItemBinder {
    constructor(iNativeContext: INativeFragmentContext<BaseFragment>) : super(iNativeContext){
        addChildClickViewIds(R.id.hot_word_root)
    }
}
