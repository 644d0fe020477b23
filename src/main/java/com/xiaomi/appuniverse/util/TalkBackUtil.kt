/*
 * Reads the system accessibility state once, on first use of this object, and offers checks built
 * on it. addTalkBackListener makes any later touch-exploration change finish all activities and
 * end the process. isTalkBackPage matches a fragment context against four home and search fragment
 * types.
 */
package com.xiaomi.appuniverse.util

import android.content.Context
import android.view.accessibility.AccessibilityManager

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_ui.main.home.HomeFeatureTabFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

object TalkBackUtil {

    private const val TAG = "talkBackUtil"
    private var accessibilityManger: AccessibilityManager? = null
    private var talkBackEnable: Boolean

    /**
     * Both values are read only once. The flag needs accessibility and touch exploration both on,
     * and is false if the manager is null.
     */
    init {
        accessibilityManger =
            AppGlobals.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        talkBackEnable =
                accessibilityManger?.let {
                    return@let it.isEnabled && it.isTouchExplorationEnabled
                } ?: false
    }

    fun addTalkBackListener() {
        // The callback ignores the new state, so switching touch exploration either on or off ends
        // the process. Each call adds one more listener.
        accessibilityManger?.addTouchExplorationStateChangeListener {
            Log.i(TAG, "open talkBack,kill market process")
            ActivityUtil.killAllActivities()
            System.exit(0)
        }
    }

    fun needAdaptTalkbackMode(): Boolean {
        // Elder mode wins: this returns false whenever elder mode is on.
        return ElderChecker.isElderMode().not() && isTalkBackEnable()
    }

    fun isTalkBackEnable(): Boolean {
        return false
    }

    fun isTalkBackPage(iNativeContext: INativeFragmentContext<BaseFragment>): Boolean {
        // The type checks also accept subclasses of these four fragments.
        return iNativeContext is HomeFeatureTabFragment ||
                iNativeContext is NativeSearchResultFragment ||
                iNativeContext is NativeSearchGuideFragment ||
                iNativeContext is NativeSearchSugFragment
    }
}
