/*
 * Base for update card items that wraps an inner app item view in a shadow layout and turns clicks
 * into a banner jump. Inflation looks up both child views. Each bind routes clicks on the shadow
 * layout and the content view to performClick. performClickAction then serializes the bound app
 * data to JSON and passes it to JumpUtils along with the fragment context and ref info.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.Trace

import org.json.JSONObject

/**
 * @comment 更新卡片列表Item基类
 */
abstract class BaseCardsItemView(context: Context, attrs: AttributeSet?) :
    BaseCardsAppItemView(context, attrs), IAdjustSize {

    /**
     * Assigned in onFinishInflate; reading either one before inflation finishes throws.
     */
    lateinit var appItemView: BaseCardsAppItemView
    lateinit var shadowLayout: ShadowLayout

    override fun onFinishInflate() {
        Trace.beginSection("BaseCardsItemView.onFinishInflate")
        super.onFinishInflate()
        appItemView = findViewById(R.id.app_item_view)
        shadowLayout = findViewById(R.id.shadow_content_view)
        appItemView.setBackgroundColor(Color.TRANSPARENT)
        Trace.endSection()
    }

    override fun updateViewContent(appInfo: AppInfo?) {
        Trace.beginSection("BaseCardsItemView.updateViewContent")
        super.updateViewContent(appInfo)
        // Listeners are set again on every bind, and each new one replaces the earlier one.
        shadowLayout.setOnClickListener {
            performClick()
        }
        contentView.setOnClickListener {
            performClick()
        }
        Trace.endSection()
    }

    override fun performClickAction() {
        // Both the native app data and the context must be initialized; otherwise the click does
        // nothing.
        if (isAppInfoNativeInit() && isNativeContextInit()) {
            try {
                // A null serialization result skips the jump, and parse or jump exceptions are
                // logged rather than thrown.
                val json = JSONParser.get().objectToJSON(appInfoNative) ?: return
                val jsonObject = JSONObject(json)
                JumpUtils.dealWithBannerJumps(
                    iNativeContext,
                    jsonObject,
                    refInfo,
                    null,
                    null,
                    false,
                    false,
                    false
                )
            } catch (e: Exception) {
                Log.e(TAG, "jump to detail failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "BaseCardsItemView"
    }
}
