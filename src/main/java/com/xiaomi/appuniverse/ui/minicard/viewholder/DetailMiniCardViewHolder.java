/*
 * Base for mini card sections that take a title, two tracking strings and a list. Subclasses may
 * give these parameters other meanings.
 */
package com.xiaomi.appuniverse.ui.minicard.viewholder;

import com.xiaomi.appuniverse.ui.UIContext;

import java.util.List;

public abstract class DetailMiniCardViewHolder<T> {
    protected UIContext context;

    public DetailMiniCardViewHolder(UIContext context) {
        this.context = context;
    }

    public abstract void inflateData(String title, String refPage, String source, List<T> recommendAppInfoList);

}
