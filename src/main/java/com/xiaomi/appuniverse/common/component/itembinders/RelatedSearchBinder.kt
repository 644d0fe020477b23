/*
 * Binds RelatedSearchComponent with BaseNativeComponentBinder's behavior unchanged, declaring no
 * members or child-click ids of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.RelatedSearchComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class RelatedSearchBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<RelatedSearchComponent>(iNativeContext)
