/*
 * Item view for vertical cards. createConfig picks VerticalBigItemConfig when no UI config is
 * given or isBig is set, and VerticalMediumItemConfig otherwise. At inflation it restyles the app
 * row for light-on-dark display: white name text, translucent brief and extra-info text, white
 * install button, and vertical-card mute, voice, download and split images.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue

import androidx.constraintlayout.widget.ConstraintLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils

class VerticalCardsItemView constructor(context: Context, attrs: AttributeSet?) : BaseCardsItemView(context, attrs) {

    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        // A null UI config falls back to the big layout.
        return if (nativeItemUiConfig == null) VerticalBigItemConfig(this, appItemView) else {
            if (nativeItemUiConfig.isBig) VerticalBigItemConfig(this, appItemView) else {
                VerticalMediumItemConfig(this, appItemView)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        appItemView.displayNameTv?.setTextColor(resources.getColor(R.color.white))
        appItemView.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.545455f)

        appItemView.briefTv?.setTextColor(resources.getColor(R.color.white_70_transparent))
        appItemView.briefTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.909091f)

        appItemView.extraInfoTv?.setTextColor(resources.getColor(R.color.white_70_transparent))
        appItemView.extraInfoTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.909091f)

        ContainerConfigUtils.setWhiteInstallButtonForCardUI(appItemView.actionContainer.baseViewConfig, R.color.white)

        playerViewWithCover.muteImageRes = R.drawable.exo_mute_vertical_video
        playerViewWithCover.voiceImageRes = R.drawable.exo_voice_vertical_video

        val lp = appItemView.appIconIv.layoutParams as ConstraintLayout.LayoutParams
        // 0 is ConstraintLayout's PARENT_ID, so the icon's start is pinned to the parent's start.
        lp.startToStart = 0
        lp.marginEnd = 0
        appItemView.setDownloadImageRes(R.drawable.vertical_card_download_icon)
        appItemView.setSplitIcon(R.drawable.vertical_card_split_icon)

        // These run after the resource colors above, so these ARGB literals are the final colors
        // of the extra-info and brief text.
        appItemView.extraInfoTv?.setTextColor(0xb3ffffff.toInt())
        appItemView.briefTv?.setTextColor(0xb3ffffff.toInt())

    }
}
