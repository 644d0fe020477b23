/*
 * Names where a hobby-choice view is shown; the home guide passes HOME_GUIDE.
 */
package com.xiaomi.appuniverse.ui.guide

enum class ShowScene {
    HOME_GUIDE,
    MINE_FIXED
}
