/*
 * Holds string constants that identify tabs, plus helpers that test a tag against them.
 */
package com.xiaomi.appuniverse.model

/**
 * Values of a tab's tag.
 */
class TabTag {
    companion object {
        const val CATEGORY = "category"
        const val NATIVE_GAME = "native_market_game"
        const val INDEX = "index"
        const val NATIVE_HOME = "native_market_home"
        const val SOFTWARE_SUB5 = "software_sub5"
        const val COINS = "coins"
        const val MINE = "mine"
        const val NATIVE_MINE = "native_market_mine"
        const val GAME = "game"
        const val RANK = "rank"
        const val NATIVE_RANK = "native_market_rank"
        const val PLANET = "planet"
        const val NATIVE_TODAY = "native_today"

        /**
         * JvmStatic lets Java call this as TabTag.isMineTab. It is true for either the mine or the
         * native_market_mine tag, and false for null or any other value.
         */
        @JvmStatic
        fun isMineTab(tag: String?): Boolean {
            return MINE == tag || NATIVE_MINE == tag
        }

        /**
         * The match is exact and case-sensitive, and only software_sub5 counts, so null gives
         * false.
         */
        @JvmStatic
        fun isSoftwareTab(tag: String?): Boolean {
            return SOFTWARE_SUB5 == tag
        }
    }
}
