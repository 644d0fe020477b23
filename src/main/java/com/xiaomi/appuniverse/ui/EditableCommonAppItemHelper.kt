/*
 * Builds the secondary text line of an app item as spans: a download icon with the formatted
 * download count, then, if the APK size is positive, a split icon and the size as a byte string.
 * Dark and light drawables are both passed, so the icon can follow the theme.
 */
package com.xiaomi.appuniverse.ui

import android.text.SpannableStringBuilder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.appendSplitIcon
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.TextUtils

/**
 * 通用的app_item helper
 **/
class EditableCommonAppItemHelper {
  companion object {
    fun  getExtraInfo(appInfo: AppInfo): CharSequence {
      return SpannableStringBuilder().apply {
        //下载量
        val downloadCount = TextUtils.getDownloadNumberStringV2(appInfo.downloadCount, 1)
        appendImageSpan(R.drawable.download_count, R.drawable.download_count_dark, 6.45f.dp2Px(), 9f.dp2Px())
        append(" ").append(downloadCount)
        //apk大小
        if (appInfo.apkSize > 0) {
          // The split icon goes only between existing text and the size, so the line never starts
          // with a separator.
          if (length > 0) {
            appendSplitIcon()
          }
          append(TextUtils.getByteString(appInfo.apkSize))
        }
      }
    }
  }
}
