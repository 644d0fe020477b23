/*
 * Binds ReviewItemComponent with BaseNativeComponentBinder's default behavior and registers no
 * child clicks, unlike ReviewItemBinder for the same component type.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.business_ui.detail.ReviewItemComponent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class ReviewDetailItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<ReviewItemComponent>(iNativeContext)
