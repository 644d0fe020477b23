/*
 * Extends the size view so that, when an incremental download is smaller than the full size, the
 * full size is shown struck through next to the smaller diff size. onUpdateSize first sets the
 * normal text through super. It then computes both sizes and shows either the normal text alone or
 * the struck-through size with the diff.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.TextUtils;

public class SizeViewWithDiff extends SizeView {
    protected TextView mOriginSizeView;
    protected TextView mDiffSizeView;

    public SizeViewWithDiff(Context context) {
        super(context);
    }

    public SizeViewWithDiff(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sums diffSize for the app and, for app types other than normal, recursively for installable
     * dependencies. Expansion size is added only when that sum is positive, so a zero diff stays
     * zero. Example: diff 4MB plus a dependency diff 1MB plus expansion 2MB gives 7MB; diff 0 with
     * no dependencies gives 0 even with an expansion.
     */
    private long getDisplayDiffSize(AppInfo data) {
        long size = data.diffSize;

        if (data.appType != AppInfo.APP_TYPE_NORMAL
                && data.dependencies != null
                && data.dependencies.size() > 0) {
            for (String packageName : data.dependencies) {
                AppInfo info = AppInfo.get(packageName);
                if (info != null && info.canInstallOrUpdate()) {
                    size += getDisplayDiffSize(info);
                }
            }
        }

        if(size > 0 && data.expansionSize > 0){
            size += data.expansionSize;
        }

        return size;
    }

    @Override public void onFinishInflate() {
        super.onFinishInflate();
        mOriginSizeView = (TextView) findViewById(R.id.origin_size);
        mDiffSizeView = (TextView) findViewById(R.id.diff_size);
    }

    @Override
    protected void onUpdateSize(){
        super.onUpdateSize();
        long originSize = getOriginalSize(appInfo);
        long diffSize = getDisplayDiffSize(appInfo);
        mOriginSizeView.setText(TextUtils.getByteString(originSize));
        // Falls back to the plain size when there is no diff or the diff is not smaller. Example:
        // origin 12MB with diff 7MB takes the else branch and shows both.
        if (diffSize == 0L || diffSize >= originSize) {
            normalSizeView.setVisibility(View.VISIBLE);
            mOriginSizeView.setBackground(null);
            mOriginSizeView.setVisibility(View.GONE);
            mDiffSizeView.setVisibility(View.GONE);
        } else {
            normalSizeView.setVisibility(View.GONE);
            // setFlags replaces all paint flags, leaving only strike-through and anti-aliasing.
            mOriginSizeView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            mOriginSizeView.setVisibility(View.VISIBLE);
            mDiffSizeView.setVisibility(View.VISIBLE);
            // The leading space separates the diff from the struck-through size.
            mDiffSizeView.setText(" " + TextUtils.getByteString(diffSize));
        }
    }
}
