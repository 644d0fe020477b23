/*
 * Declares a binder that reuses SingleItemListAppsBinder for this item type and adds no members.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class VideoFeedAlbumBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : SingleItemListAppsBinder(iNativeContext)
