/*
 * Reuses the search top-ad banner item view as it is, under this name, and adds no behaviour.
 */
package com.xiaomi.appuniverse.common.component.search_collection

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.common.component.search_app_top_ad.NativeSearchTopAdBannerItemView

class NativeSearchCollectionBannerView(context: Context, attrs: AttributeSet)
    : NativeSearchTopAdBannerItemView(context, attrs)
