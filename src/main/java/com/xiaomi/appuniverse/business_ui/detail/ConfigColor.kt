/*
 * Provides fixed light and dark `ThemeConfig` palettes and a brand color. Each is chosen by
 * reading the dark-mode flag at the moment of access. Every palette getter builds a new
 * `ThemeConfig` on each read instead of caching one.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.util.Client

class ConfigColor {
    companion object {

        /**
         * Checks dark mode on every read, so a mode change is picked up the next time this is
         * read.
         */
        val themeConfig: ThemeConfig
            get() = if (Client.isEnableDarkMode()) darkThemeConfig else lightThemeConfig

        val smallApkThemeConfig: ThemeConfig
            get() = if (Client.isEnableDarkMode()) smallApkDarkThemeConfig else smallApkLightThemeConfig

        /**
         * Returns the dark or light hex string by the same dark-mode check used by the theme
         * getters.
         */
        fun getBrandColor(): String {
            return if (Client.isEnableDarkMode()) "#ff8469" else "#ff6644"
        }

        val darkThemeConfig: ThemeConfig
            get() {
                val themeConfig = ThemeConfig("", "#000000", "#ffa019", "#FBAE3C", "#ffffff",
                        "#3bbe8f", "#ffffff")
                return themeConfig
            }

        val lightThemeConfig: ThemeConfig
            get() {
                val themeConfig = ThemeConfig("", "#ffffff", "#e69317", "#fa9a0b", "#EAEAEA",
                        "#0bae73", "#000000")
                return themeConfig
            }

        /**
         * The small-APK palettes match the regular ones in every argument except the sixth.
         */
        val smallApkDarkThemeConfig: ThemeConfig
            get() {
                val themeConfig = ThemeConfig("", "#000000", "#ffa019", "#FBAE3C", "#ffffff",
                        "#FF6E30", "#ffffff")
                return themeConfig
            }

        val smallApkLightThemeConfig: ThemeConfig
            get() {
                val themeConfig = ThemeConfig("", "#ffffff", "#e69317", "#fa9a0b", "#EAEAEA",
                        "#FF6E30", "#000000")
                return themeConfig
            }
    }
}
