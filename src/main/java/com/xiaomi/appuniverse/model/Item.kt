/*
 * Base class for list entries whose only shared field is an integer view type. Each Item subclass
 * in this package passes one of the TYPE_ constants and adds its own payload.
 */
package com.xiaomi.appuniverse.model

/**
 * Item类中默认的Type为TYPE_FOOTER
 */
open class Item(val type: Int = TYPE_FOOTER) {
    /**
     * The constants are distinct negative numbers from -100 to -125, not in declaration order
     * (-119 comes before -118). A new constant must not reuse a value, or two entries would be
     * indistinguishable by type.
     */
    companion object {
        const val TYPE_HEADER = -100
        const val TYPE_FOOTER = -101
        const val TYPE_APP = -102
        const val TYPE_EMPTY = -103
        const val TYPE_DIVIDER = -104
        const val TYPE_ICON_DIVIDER = -105
        const val TYPE_UPDATE_FAIL_HINT = -106
        const val TYPE_RECOMMEND_APP = -107
        const val TYPE_UPDATE_COLLAPSE = -108
        const val TYPE_SECONDARY_DIVIDER = -109
        const val TYPE_GROUP_DIVIDER = -110
        const val TYPE_UNACTIVATED_APP = -111
        const val TYPE_NO_RUNNING_DOWNLOAD = -112
        const val TYPE_RECOMMEND_GROUP = -113
        const val TYPE_HINT_FOOTER = -114
        const val TYPE_IGNORE_AND_UPDATE_HISTORY = -115
        /**
         * 折叠与展开功能
         */
        const val TYPE_FOLD_BUTTON = -116

        /**
         * 首次推荐取消后外围卡片样式
         */
        const val TYPE_UN_ACTIVE_VERTICAL = -119

        const val TYPE_AUTO_DOWNLOAD_ITEM = -118

        /**
         * 富媒体下载完成添加富媒体和评论区域
         */
        const val TYPE_RICH_MEDIA_WITH_COMMENT_LIST = -120
        const val TYPE_HORIZONTAL_CARDS = -121
        /**
         * 首次推荐取消后外围卡片加载 状态下
         */
        const val TYPE_LOADING = -122

        const val TYPE_UN_ACTIVE_APP_VERTICAL = -123

        const val TYPE_UN_ACTIVE_APP_HORIZONTAL_NO_ICON = -124

        const val TYPE_UN_ACTIVE_APP_HORIZONTAL_HAS_ICON = -125
    }
}
