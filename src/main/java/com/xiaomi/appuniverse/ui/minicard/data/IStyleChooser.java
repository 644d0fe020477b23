/*
 * Names the mini card styles as plain strings, plus a default package key, and declares the one
 * method that picks a style name for a package.
 */
package com.xiaomi.appuniverse.ui.minicard.data;

public interface IStyleChooser {
    String MINI_CARD_NORMAL = "normal";

    String MINI_CARD_SUPER = "super";

    String MINI_CARD_SILENT = "silent";

    String MINI_CARD_FLOAT = "float";

    String MINI_CARD_DETAIL = "detail";

    String DETAIL_POPUP = "detailpopup";


    String DEFAULT_PKG = "default";

    /**
     * 选择最终展示的小卡样式
     *
     * @param pkgName 包名
     * @return 小卡样式名
     */
    String chooseStyleForPkg(String pkgName);
}
