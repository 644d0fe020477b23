/*
 * Wraps each kind of download-list row behind IItemModel. Each subclass keeps its payload in data
 * and names the layout it is drawn with. DownloadInstalling and RecommendApp fill pkgName from
 * their payload, while AppListItem and UnActiveApp leave it null. The position fields and repeatPV
 * flags are package-private, so item views in this package can read them and mark an exposure as
 * already reported.
 */
package com.xiaomi.appuniverse.ui.applist;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;

import java.util.List;

import kotlin.Triple;

/**
 * 下载列表项Model包装
 *
 */
public abstract class ModelWrapper<T> implements IItemModel {
    protected T data;
    protected String pkgName;

    public ModelWrapper(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }

    public String getPkgName() {
        return pkgName;
    }

    public static class DownloadInstalling extends ModelWrapper<DownloadInstallInfo> {
        int itemIndex;
        boolean repeatPV = false;

        public DownloadInstalling(DownloadInstallInfo downloadInfo, int itemIndex) {
            super(downloadInfo);
            // packageName is read at construction, so the DownloadInstallInfo must not be null.
            this.pkgName = downloadInfo.packageName;
            this.itemIndex = itemIndex;
        }

        public int getItemIndex() {
            return itemIndex;
        }

        public boolean isRepeatPV() {
            return repeatPV;
        }

        public void setRepeatPV(boolean repeatPV) {
            this.repeatPV = repeatPV;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.download_list_item;
        }
    }

    public static class AppListItem extends ModelWrapper<List<IItemModel>> {
        /**
         * With a package-private constructor, only code in this package can build a nested-list
         * row.
         */
        AppListItem(List<IItemModel> data) {
            super(data);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.download_list_view;
        }
    }

    public static class RecommendApp extends ModelWrapper<RecommendAppInfo> {
        int groupIndex;
        int itemIndex;
        int cardPos;
        private boolean horizontal;
        boolean repeatPV = false;

        /**
         * The triple unpacks as (group index, item index, card position); for (2, 5, 1) the row
         * gets groupIndex 2, itemIndex 5 and cardPos 1. A null element throws on unboxing, and
         * data must carry an AppInfo for pkgName.
         */
        public RecommendApp(RecommendAppInfo data, Triple<Integer, Integer, Integer> organizePosition , boolean horizontal) {
            super(data);
            this.groupIndex = organizePosition.getFirst();
            this.itemIndex = organizePosition.getSecond();
            this.cardPos = organizePosition.getThird();
            this.pkgName = data.getAppInfo().packageName;
            this.horizontal = horizontal;
        }

        @Override
        public int getLayoutRes() {
            // With horizontal true the row uses common_vertical_rec_app_item; otherwise it uses
            // common_rec_app_item.
            if (horizontal) {
                return R.layout.common_vertical_rec_app_item;
            }
            return R.layout.common_rec_app_item;
        }
    }

    public static class UnActiveApp extends ModelWrapper<List<AppInfo>> {
        private RefInfo refInfo;
        private int cardPos;

        /**
         * cardPos and refInfo are only stored here, for the unactivated-apps view to read through
         * the getters.
         */
        public UnActiveApp(List<AppInfo> data, int cardPos, RefInfo refInfo) {
            super(data);
            this.refInfo = refInfo;
            this.cardPos = cardPos;
        }

        public int getCardPos() {
            return cardPos;
        }

        public RefInfo getRefInfo() {
            return refInfo;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.unactivated_apps_view;
        }
    }
}
