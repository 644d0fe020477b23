/*
 * Reuses BaseFeaturedItemBinder unchanged; this binder adds no members, click ids or overrides of
 * its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedZoneItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseFeaturedItemBinder(iNativeContext)
