package com.xiaomi.appuniverse.model;

import android.text.TextUtils;

import com.xiaomi.appuniverse.common.db.Db;

import j.i.a.b.d.c;
import j.i.a.b.d.k_2;

import java.util.List;

/**
 * Rows of the "recommend" table. The position column splits them into a top list and a bottom
 * list.
 */
@k_2(value = "recommend")
public class RecommendationInfo extends AutoIncrementDatabaseModel {
    private static final String KEY_POSITION = "position";
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_LIST = 2;
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;
    public static final int EFFECT_NONE = 0;
    public static final int EFFECT_SLIDE = 1;

    @c("item_id")
    public String itemId;

    @c
    public String info;

    @c
    public String image;

    @c
    public String title;

    @c
    public String description;

    @c
    public int priority;

    @c
    public boolean external;

    @c("update_time")
    public long updateTime;

    @c("webview_url")
    public String webviewUrl;

    @c("webview_title")
    public String webviewTitle;

    @c("webview_pic")
    public String webviewPic;

    // 表示布局类型, 1 表示 App 类型, 2 表示 List 类型
    @c("type")
    public int gridType = TYPE_UNKNOWN;

    @c("width_count")
    public int widthCount;

    @c("height_count")
    public int heightCount;

    /**
     * Holds POSITION_TOP (0) or POSITION_BOTTOM (1). loadRecommendFromDB filters on this column.
     */
    @c("position")
    public int position;

    @c
    public int effect = EFFECT_NONE;

    @c("category_id")
    public String categoryId;

    public static void deleteAll() {
        Db.MAIN.deleteAll(RecommendationInfo.class);
    }

    // 从数据库加载推荐的应用
    // return 推荐的属性列表
    public static List<RecommendationInfo> loadRecommendFromDB(boolean isTop) {
        // isTop true selects position 0, false selects position 1. No other values are queried.
        int position = isTop ? POSITION_TOP : POSITION_BOTTOM;
        return Db.MAIN.queryByColumn(RecommendationInfo.class, KEY_POSITION, position);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the item id, image, the three webview fields and external. Title,
        // description, priority, grid layout, position and update time are ignored. Two null
        // strings count as equal.
        if (o == null || !(o instanceof RecommendationInfo)) {
            return false;
        }
        RecommendationInfo info = (RecommendationInfo) o;
        return TextUtils.equals(itemId, info.itemId)
                && TextUtils.equals(image, info.image)
                && TextUtils.equals(webviewUrl, info.webviewUrl)
                && TextUtils.equals(webviewTitle, info.webviewTitle)
                && TextUtils.equals(webviewPic, info.webviewPic)
                && (external == info.external);
    }

    @Override
    public String toString() {
        return "itemId : " + itemId
                + "\nimage : " + image
                + "\nwebviewUrl : " + webviewUrl
                + "\nwebviewTitle : " + webviewTitle
                + "\nwebviewPic : " + webviewPic
                + "\nexternal : " + external;
    }
}
