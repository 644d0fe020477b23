/*
 * Binds a HorizontalReviewsComponent entirely through BaseNativeComponentBinder; it adds no
 * members or overrides.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.business_ui.detail.HorizontalReviewsComponent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class HorizontalReviewsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<HorizontalReviewsComponent>(iNativeContext)
