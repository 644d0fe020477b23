/*
 * Binds SearchBannerComponent with BaseNativeComponentBinder's behavior unchanged, declaring no
 * members or child-click ids of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchBannerComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchBannerBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<SearchBannerComponent>(iNativeContext)
