/*
 * Holds one feedback record (status, reply and feedback times, app details, issue categories,
 * description and a comma-separated picture string) and carries it between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order.
 * Each nullable Long time is written as an int flag, followed by the long only when the time is
 * present. The companion helpers turn missing times or text into "--" for display.
 */
package com.xiaomi.appuniverse.viewmodels

import android.os.Parcel
import android.os.Parcelable
import com.xiaomi.appuniverse.util.TimeUtils

/**
 * thumbnail is not part of the decoded record itself; ReportRecordViewModelTask.parseResult copies
 * the page-level thumbnail onto every record of a page.
 */
data class ReportModel(

    var thumbnail: String? = null,

    /** 反馈状态 */
    var feedbackStatus: String? = null,

    /** 反馈回复时间 */
    var replyTime: Long? = null,

    /** 反馈回复内容 */
    var replyContent: String? = null,

    /** 反馈时间 */
    var feedbackTime: Long? = null,

    /** 应用名称 */
    var displayName: String? = null,

    /** 应用图标 */
    var appIcon: String? = null,

    /** 安装来源 */
    var installSourceAppName: String? = null,

    /** 一级反馈类目名 */
    var firstIssueType: String? = null,

    /** 二级反馈类目名 */
    var secondIssueType: String? = null,

    /** 反馈内容描述*/
    var issueDesc: String? = null,

    /** 反馈图片,逗号分割 */
    var issuePics: String? = null,
) : Parcelable {

    /**
     * 反馈图片列表，按逗号拆分 issuePics
     */
    fun getIssuePicList(): ArrayList<String> =  if (issuePics.isNullOrEmpty()) ArrayList() else ArrayList(issuePics!!.split(","))

    companion object {
        /** Default placeholder used when value is missing */
        private const val PLACEHOLDER_TWO_HYPHEN = "--"

        @JvmField
        val CREATOR: Parcelable.Creator<ReportModel> = object : Parcelable.Creator<ReportModel> {
            // Reads values in the exact order writeToParcel wrote them; for each time the int flag
            // comes first and the long is read only when the flag is nonzero, so a null time uses
            // up just one int.
            override fun createFromParcel(parcel: Parcel): ReportModel{
                return ReportModel(
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readLong() else null,
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readLong() else null,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ReportModel?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns the formatted time string if timestamp > 0, otherwise returns placeholder.
         *
         * @param timestamp Time in milliseconds.
         * @param format Date format pattern (default: yyyy-MM-dd HH:mm)
         * @param placeholder String to display when timestamp is null or invalid.
         * @return Formatted date string or placeholder.
         */
        fun formatTimestampOrPlaceholder(
            timestamp: Long?,
            format: String = "yyyy-MM-dd HH:mm",
            placeholder: String = PLACEHOLDER_TWO_HYPHEN
        ): String {
            // Null, zero and negative values all give the placeholder; for example 0L returns
            // "--", while a positive millisecond value is formatted with the given pattern.
            return if (timestamp != null && timestamp > 0) {
                TimeUtils.millis2String(timestamp, format)
            } else {
                placeholder
            }
        }

        /**
         * Returns placeholder if a text field is null or empty.
         */
        fun placeholderIfEmpty(text: String?, placeholder: String = PLACEHOLDER_TWO_HYPHEN): String {
            // An empty string counts as missing just like null, so "" shows "--"; whitespace-only
            // text is returned unchanged.
            return if (text.isNullOrEmpty()) placeholder else text
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbnail)
        parcel.writeString(feedbackStatus)
        // A null replyTime writes only a 0 flag; a value writes 1 and then the long, matching the
        // conditional read in createFromParcel.
        replyTime?.also {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(replyContent)
        feedbackTime?.also {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        // The remaining strings must keep this order, since createFromParcel reads them back by
        // position alone.
        parcel.writeString(displayName)
        parcel.writeString(appIcon)
        parcel.writeString(installSourceAppName)
        parcel.writeString(firstIssueType)
        parcel.writeString(secondIssueType)
        parcel.writeString(issueDesc)
        parcel.writeString(issuePics)
    }
}
