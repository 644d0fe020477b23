/*
 * Item model that names the layout resource used to display it.
 */
package com.xiaomi.appuniverse.ui.recyclerview;

public interface IItemModel {
    int getLayoutRes();
}
