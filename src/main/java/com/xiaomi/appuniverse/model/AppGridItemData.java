/*
 * Grid cell data that adds an app, its ref info and an ad indicator flag to the base grid item.
 * Equality needs the base fields to match, the same AppInfo object, equal ref infos and the same
 * flag.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.widget.UnevenGrid;

/** 应用格子用到的数据model */
public class AppGridItemData extends UnevenGrid.GridItemData {

    /** 格子对应的应用信息 */
    public AppInfo appInfo;

    /** 格子引用的信息 */
    public RefInfo refInfo;

    /** 是否包含广告指示 */
    public boolean adIndication;

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj) && obj instanceof AppGridItemData) {
            AppGridItemData data = (AppGridItemData) obj;
            // appInfo is compared by reference, so two cells holding separate but equal AppInfo
            // objects are not equal.
            if (this.appInfo == data.appInfo
                    && this.refInfo.equals(data.refInfo)
                    && this.adIndication == data.adIndication) {
                return true;
            }
        }

        return false;
    }
}
