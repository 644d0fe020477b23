/*
 * Binds TopicAppsComponent items with inherited base behaviour only, sharing that component type
 * with the topic apps and rich text binders.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.TopicAppsComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class TopicBannerBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<TopicAppsComponent>(iNativeContext)
