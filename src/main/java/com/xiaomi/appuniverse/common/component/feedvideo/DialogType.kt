/*
 * Chooses which set-list child fragment BottomDialogFragment places in its sheet.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

enum class DialogType {
    VIDEO_DIALOG,
    SHORT_PLAY_DIALOG
}
