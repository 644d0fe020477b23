/*
 * Binds SearchResultTopAreaComponent in the native fragment context using the base binder's
 * behaviour unchanged; the class is open so subclasses can override it.
 */
package com.xiaomi.appuniverse.common.component.search_result_top_area

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeComponentBinder
import com.xiaomi.appuniverse.ui.BaseFragment

open class SearchResultTopAreaBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<SearchResultTopAreaComponent>(iNativeContext)
