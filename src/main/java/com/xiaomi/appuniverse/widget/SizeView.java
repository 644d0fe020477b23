/*
 * Shows an app's download size as a byte string. updateSize stores the AppInfo and calls
 * onUpdateSize, which subclasses extend. The size is the APK size plus any positive expansion
 * size. For app types other than normal it also adds, recursively, the size of each dependency
 * that can be installed or updated.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.TextUtils;

public class SizeView extends LinearLayout {
    protected TextView normalSizeView;
    protected AppInfo appInfo;

    public SizeView(Context context) {
        super(context);
    }

    public SizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Example: APK 10MB, expansion 2MB, and one installable dependency with APK 3MB and no
     * expansion gives 15MB. Dependencies that are unknown to AppInfo.get or cannot be installed
     * add nothing.
     */
    protected long getOriginalSize(AppInfo data) {
        long size = 0;
        if (data.expansionSize > 0) {
            size = data.getApkSize() + data.expansionSize;
        } else {
            size = data.getApkSize();
        }

        if (data.appType != AppInfo.APP_TYPE_NORMAL && data.dependencies != null && data.dependencies.size() > 0) {
            for (String packageName : data.dependencies) {
                AppInfo info = AppInfo.get(packageName);
                if (info != null && info.canInstallOrUpdate()) {
                    size += getOriginalSize(info);
                }
            }
        }
        return size;
    }

    @Override public void onFinishInflate() {
        super.onFinishInflate();
        normalSizeView = (TextView) findViewById(R.id.normal_size);
    }

    /**
     * Needs onFinishInflate to have run and appInfo to be set; updateSize ensures the latter.
     */
    protected void onUpdateSize() {
        normalSizeView.setText(TextUtils.getByteString(getOriginalSize(appInfo)));
    }

    public void setTextColor(int color) {
        if (this.normalSizeView != null) {
            this.normalSizeView.setTextColor(color);
        }
    }

    /**
     * A null argument is ignored, so the previous app and text stay.
     */
    public void updateSize(AppInfo data) {
        if (data == null) {
            return;
        }
        this.appInfo = data;
        onUpdateSize();
    }

}
