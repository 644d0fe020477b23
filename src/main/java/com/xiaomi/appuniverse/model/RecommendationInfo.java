/*
 * Database row model for the "recommend" table, with one column per field of a recommended item
 * and static helpers to clear the table or load rows by position. equals compares only itemId,
 * image, the three webview fields and external, so rows that differ only in title, priority,
 * position or layout fields count as equal.
 */
package com.xiaomi.appuniverse.model;

import android.text.TextUtils;

import com.xiaomi.appuniverse.common.db.Db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.List;

@Table(value = "recommend")
public class RecommendationInfo extends AutoIncrementDatabaseModel {
    private static final String KEY_POSITION = "position";
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_LIST = 2;
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;
    public static final int EFFECT_NONE = 0;
    public static final int EFFECT_SLIDE = 1;

    @Column("item_id")
    public String itemId;

    @Column
    public String info;

    @Column
    public String image;

    @Column
    public String title;

    @Column
    public String description;

    @Column
    public int priority;

    @Column
    public boolean external;

    @Column("update_time")
    public long updateTime;

    @Column("webview_url")
    public String webviewUrl;

    @Column("webview_title")
    public String webviewTitle;

    @Column("webview_pic")
    public String webviewPic;

    // 表示布局类型, 1 表示 App 类型, 2 表示 List 类型
    @Column("type")
    public int gridType = TYPE_UNKNOWN;

    @Column("width_count")
    public int widthCount;

    @Column("height_count")
    public int heightCount;

    /**
     * POSITION_TOP (0) or POSITION_BOTTOM (1); loadRecommendFromDB filters on this column.
     */
    @Column("position")
    public int position;

    @Column
    public int effect = EFFECT_NONE;

    @Column("category_id")
    public String categoryId;

    public static void deleteAll() {
        Db.MAIN.deleteAll(RecommendationInfo.class);
    }

    // 从数据库加载推荐的应用
    // return 推荐的属性列表
    public static List<RecommendationInfo> loadRecommendFromDB(boolean isTop) {
        int position = isTop ? POSITION_TOP : POSITION_BOTTOM;
        return Db.MAIN.queryByColumn(RecommendationInfo.class, KEY_POSITION, position);
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe string comparisons via TextUtils.equals, so two null fields are equal.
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
