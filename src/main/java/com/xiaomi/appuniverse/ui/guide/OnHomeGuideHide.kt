/*
 * Empty marker event that HomeGuideLayout posts on the event bus when its guide closes.
 */
package com.xiaomi.appuniverse.ui.guide

class OnHomeGuideHide {

}
