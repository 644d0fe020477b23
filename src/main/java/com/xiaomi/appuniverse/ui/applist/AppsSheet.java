/*
 * Builds the item list for one list section, with a header Label first. With needEdit, the list
 * holds the header plus one AppListItem that wraps all of the data. Otherwise, the header is
 * inserted at the front of the caller's own list. Label supplies the header layout.
 * DownloadInstallTitle adds formatted strings and an exposure flag used by AppSheetTitleView.
 */
package com.xiaomi.appuniverse.ui.applist;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;

import java.util.ArrayList;
import java.util.List;

public class AppsSheet {

    private List<IItemModel> list;
    private Label label;

    public AppsSheet(List<IItemModel> data, Label title, boolean needEdit) {
        // This path leaves the label field unset, so getTitle returns null. size() is always 2
        // here.
        if (needEdit) {
            ModelWrapper.AppListItem wrapper = new ModelWrapper.AppListItem(data);
            this.list = new ArrayList<>(2);
            list.add(title);
            list.add(wrapper);
        } else {
            this.list = data;
            this.label = title;
            // The caller's list is changed in place. It must be modifiable, and each of its
            // entries shifts up by one index.
            this.list.add(0, label);
        }
    }

    public List<IItemModel> getData() {
        return list;
    }

    public Label getTitle() {
        return label;
    }


    public int size() {
        return list.size();
    }


    public static class Label implements IItemModel {
        protected String label;

        public Label(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.list_common_header_card;
        }
    }

    public static class DownloadInstallTitle extends Label{
        /**
         * AppSheetTitleView sets this after the first expose event and clears it on pause-all or
         * resume-all.
         */
        public boolean repeatPV;
        private String deleteString;
        private String resumeString;
        private String pauseString;

        public DownloadInstallTitle(String label) {
            super("");
            // The placeholder label is replaced by the group title string, formatted with the
            // given argument.
            this.label = AppGlobals.getContext().getString(
                    R.string.download_list_download_task_group_title, label);
            deleteString = AppGlobals.getString(R.string.download_list_delete_all);
            pauseString = AppGlobals.getString(R.string.download_list_pause_all);
            resumeString = AppGlobals.getString(R.string.download_list_resume_all);

            repeatPV = false;
        }

        public String getDeleteString() {
            return deleteString;
        }

        public String getPauseString() {
            return pauseString;
        }

        public String getResumeString() {
            return resumeString;
        }
    }
}
