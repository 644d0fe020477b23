/*
 * Holds the look and behavior options for a download button: colors, texts, animation switches and
 * state flags, on top of the shared fields it inherits from BaseAreaConfig. The init block reads
 * several colors and both texts from app resources once, so later theme changes do not reach an
 * existing instance. The three build methods copy one subscribe look into the inherited text,
 * border and background fields. clone gives a field-by-field copy that a caller can change without
 * touching the original.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import androidx.core.content.ContextCompat
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.DarkUtils

open class ActionContainerConfig : BaseAreaConfig(), Cloneable {

    var supportCancelDownload = false
    var showUpdate = true
    var fontScale = 1f
    /**
     * Color fields start at -1, which the has methods below treat as unset, so a real color equal
     * to -1 (opaque white) also counts as unset.
     */
    var updateTextColor = -1
    var progressTextColor = -1
    var coverTextColor = -1
    var installingBgColor = -1
    var btnBgFillColor = -1
    var ignoreInstallingState = true
    var borderFinishColor = -1

    var showDownloadLightingAnim = false
    var textDownloadColor = -1
    var textInstallColor = -1

    var subscribeNormalTextColor: Int
    var subscribeBorderTextColor: Int
    var subscribeBackgroundColor: Int = -1
    var subscribedNormalTextColor: Int
    var subscribedBorderTextColor: Int
    var subscribedBackgroundColor: Int = -1
    var subscribeNormalDisableTextColor: Int
    var subscribeBorderDisableTextColor: Int

    var withDownloadStartAnim = true
    var withDownloadFinishAnim = true
    var withDownloadProgressAnim = true

    var normalText: String

    var launchText: String

    var dontCareLocalDataLoaded = false

    init {
        subscribeNormalTextColor =
            AppGlobals.getContext().resources.getColor(R.color.subscribe_normal_text_color)
        subscribeBorderTextColor =
            AppGlobals.getContext().resources.getColor(R.color.subscribe_border_text_color)
        subscribedNormalTextColor =
            AppGlobals.getContext().resources.getColor(R.color.subscribed_normal_text_color)
        subscribedBorderTextColor =
            AppGlobals.getContext().resources.getColor(R.color.subscribed_border_text_color)
        subscribeNormalDisableTextColor =
            ContextCompat.getColor(AppGlobals.getContext(), R.color.disable_download_btn_text_color)
        subscribeBorderDisableTextColor =
            ContextCompat.getColor(AppGlobals.getContext(), R.color.color_10_transparent)
        // DarkUtils.adaptDarkRes picks between the light and dark install color resources before
        // the color is resolved.
        installingBgColor = AppGlobals.getContext().resources.getColor(
            DarkUtils.adaptDarkRes(
                R.color.progress_btn_install_color,
                R.color.progress_btn_install_color_dark
            )
        )
        progressTextColor =
            AppGlobals.getContext().resources.getColor(R.color.progress_btn_update_text_color)
        normalText = AppGlobals.getContext().getString(R.string.btn_install)
        launchText = AppGlobals.getContext().getString(R.string.btn_launch)
        showUpdate = true
    }

    /**
     * The disabled look takes its background from subscribedBackgroundColor, not
     * subscribeBackgroundColor, and uses the one disabled text color for both the normal and end
     * text colors.
     */
    fun buildDisableSubscribeBtnStyle() {
        normalTextColor = subscribeNormalDisableTextColor
        textEndColor = subscribeNormalDisableTextColor
        borderColor = subscribeBorderDisableTextColor
        internalBackgroundColor = subscribedBackgroundColor
    }

    fun buildSubscribeBtnStyle() {
        normalTextColor = subscribeNormalTextColor
        textEndColor = subscribeNormalTextColor
        borderColor = subscribeBorderTextColor
        internalBackgroundColor = subscribeBackgroundColor
    }

    fun buildSubscribedBtnStyle() {
        normalTextColor = subscribedNormalTextColor
        textEndColor = subscribedNormalTextColor
        borderColor = subscribedBorderTextColor
        internalBackgroundColor = subscribedBackgroundColor
    }

    fun hasBgFillColor(): Boolean {
        return btnBgFillColor != -1
    }

    fun hasBorderFinishColor(): Boolean {
        return borderFinishColor != -1
    }

    fun hasTextDownloadColor(): Boolean {
        return textDownloadColor != -1
    }

    fun hasTextInstallColor(): Boolean {
        return textInstallColor != -1
    }

    /**
     * Object.clone makes a shallow copy, and every field here and in BaseAreaConfig is a primitive
     * or a String, so the copy shares no mutable state with the original.
     */
    public override fun clone(): ActionContainerConfig {
        return super.clone() as ActionContainerConfig
    }
}
