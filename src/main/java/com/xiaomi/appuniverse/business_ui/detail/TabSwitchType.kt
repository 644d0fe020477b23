/*
 * Maps an integer jump-in code to a tab-switch behaviour, meaning whether to force a switch to the
 * recommend tab and whether to scroll. The same code maps differently depending on whether a
 * button click triggered it. getSwitchTab uses the non-click mapping to decide which tab tag, if
 * any, to open.
 */
package com.xiaomi.appuniverse.business_ui.detail

enum class TabSwitchType(val type: Int) {
    SWITCH_SCROLL(1),
    SWITCH_NOSCROLL(2),
    NOSWITCH_NOSCROLL(3),
    FORCE_SWITCH_SCROLL(4),
    FORCE_SWITCH_NOSCROLL(5),
    FORCE_NOSWITCH_SCROLL(6),
    FORCE_NOSWITCH_NOSCROLL(7),
    FORCE_SWITCH_SCROLL_INSTALL(8);

    companion object {
        /**
         * For clicks, codes 7–22 group by step of four (7, 11, 15, 19 share a result); otherwise
         * they group in consecutive blocks of four. Example: 9 gives FORCE_SWITCH_NOSCROLL on
         * click but FORCE_NOSWITCH_NOSCROLL otherwise. Codes 0, 3–6 and anything above 23 fall to
         * NOSWITCH_NOSCROLL.
         */
        fun getSwitchType(type: Int, isButtonClick: Boolean): TabSwitchType {
            return when {
                isButtonClick -> {
                    when (type) {
                        1 -> SWITCH_SCROLL
                        2 -> SWITCH_NOSCROLL
                        7, 11, 15, 19 -> FORCE_NOSWITCH_NOSCROLL
                        8, 12, 16, 20 -> FORCE_NOSWITCH_SCROLL
                        9, 13, 17, 21 -> FORCE_SWITCH_NOSCROLL
                        10, 14, 18, 22 -> FORCE_SWITCH_SCROLL
                        23 -> FORCE_SWITCH_SCROLL_INSTALL
                        else -> NOSWITCH_NOSCROLL
                    }
                }
                else -> {
                    when (type) {
                        1 -> SWITCH_SCROLL
                        2 -> SWITCH_NOSCROLL
                        7, 8, 9, 10 -> FORCE_NOSWITCH_NOSCROLL
                        11, 12, 13, 14 -> FORCE_NOSWITCH_SCROLL
                        15, 16, 17, 18 -> FORCE_SWITCH_NOSCROLL
                        19, 20, 21, 22 -> FORCE_SWITCH_SCROLL
                        23 -> FORCE_SWITCH_SCROLL_INSTALL
                        else -> NOSWITCH_NOSCROLL
                    }
                }
            }
        }
        fun getSwitchType(cannotSwitch2Rec: Boolean, appDetailJumpInType: Int?, isButtonClick: Boolean): TabSwitchType {
            // A true cannotSwitch2Rec overrides any code, and a null code becomes 0, which maps to
            // NOSWITCH_NOSCROLL.
            return if (cannotSwitch2Rec) NOSWITCH_NOSCROLL else getSwitchType(appDetailJumpInType ?: 0, isButtonClick)
        }

        fun getSwitchTab(cannotSwitch2Rec: Boolean,appDetailJumpInType: Int?, isNativePage: Boolean = true): String? {
            val tabSwitchType = getSwitchType(cannotSwitch2Rec,appDetailJumpInType, false)
            // Only the three forced-switch results return a tag. Example: code 17 maps to
            // FORCE_SWITCH_NOSCROLL and returns the native recommend tag, while code 1
            // (SWITCH_SCROLL) returns null.
            return if (tabSwitchType == FORCE_SWITCH_NOSCROLL ||
                    tabSwitchType == FORCE_SWITCH_SCROLL ||
                    tabSwitchType == FORCE_SWITCH_SCROLL_INSTALL) {
                if (isNativePage) DetailTabType.NATIVE_RECOMMEND_TAB.tag else DetailTabType.RECOMMEND_TAB.tag
            } else null
        }
    }
}
