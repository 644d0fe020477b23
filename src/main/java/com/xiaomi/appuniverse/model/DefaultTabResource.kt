/*
 * Maps bottom-tab tags to bundled drawable ids, and to lists of match strings split by light or
 * dark theme and by selected state. getTabLocalIcon picks a drawable for a tag.
 * checkMatchLocalResource uses getTabLocalResUrl to report whether a given icon URL contains any
 * string listed for that tag and state. Aliased tags such as "index" and "native_market_home" hold
 * identical entries, so both resolve the same way. All tables live in the companion object and are
 * shared by every caller.
 */
package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.R

class DefaultTabResource {
    companion object {
        /**
         * Light-theme drawable per tag; unlike the dark table it also holds "category" and
         * "planet".
         */
        private val defaultTabIcons = mutableMapOf<String, Int>(
            "index" to R.drawable.tab_icon_index,
            "native_market_home" to R.drawable.tab_icon_index,
            "game" to R.drawable.tab_icon_game,
            "native_market_game" to R.drawable.tab_icon_game,
            "rank" to R.drawable.tab_icon_rank,
            "native_market_rank" to R.drawable.tab_icon_rank,
            "software_sub5" to R.drawable.tab_icon_soft,
            "category" to R.drawable.tab_icon_category,
            "planet" to R.drawable.tab_icon_planet,
            "mine" to R.drawable.tab_icon_mine,
            "native_market_mine" to R.drawable.tab_icon_mine,
        )

        /**
         * Dark-theme drawables; since "category" and "planet" are absent here, getTabLocalIcon
         * returns null for those tags in dark mode.
         */
        private val defaultDarkModeTabIcons = mutableMapOf<String, Int>(
            "index" to R.drawable.tab_icon_index_darkmode,
            "native_market_home" to R.drawable.tab_icon_index_darkmode,
            "game" to R.drawable.tab_icon_game_darkmode,
            "native_market_game" to R.drawable.tab_icon_game_darkmode,
            "rank" to R.drawable.tab_icon_rank_darkmode,
            "native_market_rank" to R.drawable.tab_icon_rank_darkmode,
            "software_sub5" to R.drawable.tab_icon_soft_darkmode,
            "mine" to R.drawable.tab_icon_mine_darkmode,
            "native_market_mine" to R.drawable.tab_icon_mine_darkmode,
        )

        /**
         * Unselected light-theme strings; a tag may list several and a match on any one of them
         * counts. "category" and "planet" have no entry here or in the other three string tables,
         * so checkMatchLocalResource is always false for them.
         */
        private val defaultTabIconUrls = mutableMapOf<String, List<String>>(
            "index" to listOf("0cab83c672ef64a65b14d825f152da0eff61ca44d", "09b70ce7ca3710c4f31ac0e2ae9e3dd305d4347f4"),
            "native_market_home" to listOf("0cab83c672ef64a65b14d825f152da0eff61ca44d", "09b70ce7ca3710c4f31ac0e2ae9e3dd305d4347f4"),
            "game" to listOf("0d44a96de3ff440f79ae4c495bd0a4ed499276613"),
            "native_market_game" to listOf("0d44a96de3ff440f79ae4c495bd0a4ed499276613"),
            "rank" to listOf("06ba5ec12531e44b8b4368dfc61acf75f4ba17627", "024660da80baa691fb4150ae117c26184c1371f91"),
            "native_market_rank" to listOf("06ba5ec12531e44b8b4368dfc61acf75f4ba17627", "024660da80baa691fb4150ae117c26184c1371f91"),
            "software_sub5" to listOf("0dd770fd16ad54b69b3abb4c3d4ad3db7348bde93", "0d1f49f95f340465c557e8220f7cf165dc9ca050e"),
            "mine" to listOf("0f18f515eeed0465e91da107175d90c2bd3a776d3"),
            "native_market_mine" to listOf("0f18f515eeed0465e91da107175d90c2bd3a776d3"))
        private val defaultDarkModeTabIconUrls = mutableMapOf<String, List<String>>(
            // Dark Mode Icons
            "index" to listOf("0e47bbe240cb143ef8718dcf7a4d8117e48bb2791", "0e881c4397020fa9033ce7b8cae441de338681714"),
            "native_market_home" to listOf("0e47bbe240cb143ef8718dcf7a4d8117e48bb2791", "0e881c4397020fa9033ce7b8cae441de338681714"),
            "game" to listOf("0c8fdbe6ce55e47b793b9f0c4299bab0d07ba4250"),
            "native_market_game" to listOf("0c8fdbe6ce55e47b793b9f0c4299bab0d07ba4250"),
            "rank" to listOf("0fb0472dd9e694d6ba512feea0bf030c52a36eade", "000946afff8a1f862fd7142acf01b735c2a378dff"),
            "native_market_rank" to listOf("0fb0472dd9e694d6ba512feea0bf030c52a36eade", "000946afff8a1f862fd7142acf01b735c2a378dff"),
            "software_sub5" to listOf("012ab54a4a0c443c7905fc40124ae34ae01f28cf9", "00ce02aadd856ef9c02576344b19a28bb97d661e3"),
            "mine" to listOf("0838ff0073df14167a309aca323a96b96cb49e60c"),
            "native_market_mine" to listOf("0838ff0073df14167a309aca323a96b96cb49e60c"))
        private val defaultTabSelectedIconUrls = mutableMapOf<String, List<String>>(
            "index" to listOf("0a1fcea18330e4eaab65e32639190e50b7d8d62b0"),
            "native_market_home" to listOf("0a1fcea18330e4eaab65e32639190e50b7d8d62b0"),
            "game" to listOf("09f13b158bc6142038c15223df2d3908e16ad1c77"),
            "native_market_game" to listOf("09f13b158bc6142038c15223df2d3908e16ad1c77"),
            "rank" to listOf("0a1eb2809a0134138b48d777242f0e48604c1b8a8"),
            "native_market_rank" to listOf("0a1eb2809a0134138b48d777242f0e48604c1b8a8"),
            "software_sub5" to listOf("098db402d8c234aa39f3d791a7821910d1bb06ce5"),
            "mine" to listOf("043ecd212990b4c43bc3dcb557d1afb4b10a39323"),
            "native_market_mine" to listOf("043ecd212990b4c43bc3dcb557d1afb4b10a39323"))
        private val defaultDarkModeTabSelectedIconUrls = mutableMapOf<String, List<String>>( //Dark Mode Selected icons
            "index" to listOf("067226e6910ca4039a6c2aa1fbf1241e010848a54"),
            "native_market_home" to listOf("067226e6910ca4039a6c2aa1fbf1241e010848a54"),
            "game" to listOf("055040681c9f642c08d6141e760f690d4010db561"),
            "native_market_game" to listOf("055040681c9f642c08d6141e760f690d4010db561"),
            "rank" to listOf("06a67531507084e6083adecb22c3c5516a43bc9ee"),
            "native_market_rank" to listOf("06a67531507084e6083adecb22c3c5516a43bc9ee"),
            "software_sub5" to listOf("070a6d0f0852947e29a7419273aab1947164bd02d"),
            "mine" to listOf("02d43eb27e7b5402fb26544df4c1eeef5f83fd2b1"),
            "native_market_mine" to listOf("02d43eb27e7b5402fb26544df4c1eeef5f83fd2b1"))

       /**
        * Picks one of the four string tables from the two flags, selected state first, then theme.
        * For example, selected=true with isDarkMode=false reads defaultTabSelectedIconUrls.
        * Returns null when the tag is absent from the chosen table.
        */
       private  fun getTabLocalResUrl(tabTag: String, selected: Boolean, isDarkMode:Boolean): List<String>? {
            return if (selected) {
               if(isDarkMode) defaultDarkModeTabSelectedIconUrls[tabTag] else defaultTabSelectedIconUrls[tabTag]
           } else {
               if(isDarkMode) defaultDarkModeTabIconUrls[tabTag] else defaultTabIconUrls[tabTag]
           }
        }


        /**
         * Uses a substring test, not equality: the result is true when url contains at least one
         * listed string for the tag. For example, "rank", unselected, light mode, matches a url
         * containing either of its two strings. An unknown tag yields null, which the elvis turns
         * into false.
         */
        fun checkMatchLocalResource(tabTag: String, url: String, selected: Boolean, isDarkMode:Boolean): Boolean {
            return getTabLocalResUrl(tabTag, selected, isDarkMode)?.any {
                url.contains(it)
            } ?: false
        }

        /**
         * Hands back the map instance itself, typed as a read-only Map; no copy is made here.
         */
        fun getDefaultTabIcons(): Map<String, Int> {
            return defaultTabIcons
        }

        /**
         * Dark mode reads the dark table directly, while light mode goes through
         * getDefaultTabIcons. The result is null when the chosen table has no entry for the tag.
         */
        fun getTabLocalIcon(tabTag: String, isDarkMode: Boolean): Int?
        {
            return if( isDarkMode) defaultDarkModeTabIcons[tabTag] else  getDefaultTabIcons()[tabTag]

        }
    }
}
