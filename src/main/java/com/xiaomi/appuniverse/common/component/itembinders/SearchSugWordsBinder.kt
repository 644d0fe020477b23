/*
 * Suggestion-word components bind through BaseNativeComponentBinder typed to
 * SearchSugWordsComponent, with no overrides.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSugWordsComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchSugWordsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<SearchSugWordsComponent>(iNativeContext) {

}
