/*
 * Grid cell data that carries a recommendation. equals keeps the superclass result for other
 * object types, but for two instances of this class it also requires this info to be non-null and
 * equal to the other's.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.widget.UnevenGrid;

public class RecommendGridItemData extends UnevenGrid.GridItemData {
    public RecommendationInfo info;

    public boolean equals(Object obj) {
        boolean equals = super.equals(obj);
        if (equals && (obj instanceof RecommendGridItemData)) {
            RecommendGridItemData recommendGridItemData = (RecommendGridItemData) obj;
            RecommendationInfo recommendationInfo = this.info;
            if (recommendationInfo == null) {
                equals = false;
            } else {
                equals = recommendationInfo.equals(recommendGridItemData.info);
            }
        }
        return equals;
    }
}
