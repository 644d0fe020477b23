/*
 * Drops the hot words that HotWordsBinder.checkValidData rejects from the component's list, then
 * hands binding to the base binder, which therefore sees only the filtered words.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeComponentBinder
import com.xiaomi.appuniverse.ui.BaseFragment

open class VerticalHotWordsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<VerticalHotWordsComponent>(
        iNativeContext
    ) {

    override fun bindItem(holder: BaseViewHolder, component: VerticalHotWordsComponent) {
        component.data?.run {
            // The filtered words go into a new ArrayList that replaces the list on the component's
            // data. A null list is left as it is, and the filter runs again on each bind.
            hotWordsList?.filterTo(
                ArrayList(),
                HotWordsBinder.Companion::checkValidData
            )?.let { hotWordsList = it }
        }

        super.bindItem(holder, component)
    }

}
