/*
 * Binds TopicAppsComponent items using only inherited BaseNativeComponentBinder behaviour, with no
 * overrides or state of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.TopicAppsComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class TopicAppsBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<TopicAppsComponent>(iNativeContext)
