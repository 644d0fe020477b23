/*
 * Customizes a horizontal cards item view by building a HorizontalBigItemConfig with a 144f item
 * height and by deciding per item whether video shows. After the parent class sizes the views, it
 * overrides the card content size and the action container size. adjustViewSize must call the
 * superclass first so that these values replace the parent's values.
 */
package com.xiaomi.appuniverse.common.component.eye_suction

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.xiaomi.appuniverse.common.component.cards.HorizontalBigItemConfig
import com.xiaomi.appuniverse.common.component.cards.HorizontalCardsItemView
import com.xiaomi.appuniverse.common.component.cards.VideoItemConfig
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px

class NativeEyeSuctionView(context: Context, attrs: AttributeSet?) :
    HorizontalCardsItemView(context, attrs) {
    
    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        return HorizontalBigItemConfig(this).apply {
            appItemHeight = 144f
        }
    }
    
    override fun isShowVideo(appInfoNative: AppInfoNative): Boolean? {
        // A non-null showVideo in nativeItemUiConfig takes precedence. Otherwise
        // appInfoNative.showVideo is used, and that flag may also be null.
        return appInfoNative.nativeItemUiConfig?.showVideo ?: appInfoNative.showVideo
    }
    
    override fun adjustViewSize(
        count: Int,
        position: Int,
        nativeItemUiConfig: ComponentUiConfig?,
    ) {
        super.adjustViewSize(count, position, nativeItemUiConfig)
        
        // The step is skipped if the view or its params are null, or if the params are not
        // MarginLayoutParams. The size comes from HorizontalBigItemConfig's shared video
        // dimensions.
        cardContentView?.layoutParams?.let { params ->
            params as? ViewGroup.MarginLayoutParams?
        }?.apply {
            this.width = HorizontalBigItemConfig.videoViewWidth
            this.height = HorizontalBigItemConfig.videoViewHeight
            this.bottomMargin = 10.181818f.dp2Px()
        }
        
        // The same null-tolerant chain is used here. Setting marginEnd through dp2Px(0f) clears
        // any end margin the parent applied.
        appView?.run {
            actionContainer
        }?.layoutParams?.let { params ->
            params as? ViewGroup.MarginLayoutParams?
        }?.apply {
            this.height = 27.636364f.dp2Px()
            this.width = 58.18182f.dp2Px()
            this.marginEnd = 0f.dp2Px()
        }
    }
}
