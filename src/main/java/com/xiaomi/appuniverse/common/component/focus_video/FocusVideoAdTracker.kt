/*
 * Shared string constants for FocusVideoAdManager: the parameter keys track adds to each ad
 * action, the values that can go into click_area, the event names passed to track, and the click
 * type names.
 */
package com.xiaomi.appuniverse.common.component.focus_video

const val PARAM_BTN = "btn"
const val PARAM_N = "n"
const val PARAM_TS = "ts"
const val PARAM_VER = "ver"
const val PARAM_PKG = "pkg"
const val PARAM_EX = "ex"
const val PARM_CLICK_SHOW_TIME = "click_show_time"
const val PARM_CLICK_AREA = "click_area"
const val PARM_CLICK_AREA_BUTTON = "BUTTON"
const val PARM_CLICK_AREA_SKIP_NEARBY = "SKIP_NEARBY"
const val PARM_CLICK_AREA_SLOGAN = "SLOGAN"
const val PARM_CLICK_AREA_OTHER = "OTHER"

/**
 * These names are passed to Actions.newAdAction, and track matches on VIEW and CLICK.
 */
const val EVENT_VIEW = "VIEW"
const val EVENT_CLICK = "CLICK"
const val EVENT_SKIP = "SKIP"
const val EVENT_VIDEO_START = "VIDEO_START"
const val EVENT_VIDEO_FINISH = "VIDEO_FINISH"
const val EVENT_VIDEO_FAIL = "VIDEO_FAIL"
const val EVENT_FINISH = "FINISH"
const val EVENT_INTERRUPT = "INTERRUPT"

const val CLICK_TYPE_HALF_SCREEN = "half_screen"
const val CLICK_TYPE_FULL_SCREEN = "full_screen"
const val CLICK_TYPE_INSTALL = "install"
