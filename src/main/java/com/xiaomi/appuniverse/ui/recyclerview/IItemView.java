/*
 * Row view contract: receives its model and adapter position when bound.
 */
package com.xiaomi.appuniverse.ui.recyclerview;

public interface IItemView {
    void onBindItem(IItemModel model, int pos);
}
