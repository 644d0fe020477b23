package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;

import java.util.HashMap;

/**
 * App row of an editable list. In action mode the action button gives way to a checkbox (when the
 * row can be selected), and a click on the row is left to the list's selection.
 */
public class EditableCommonAppItem extends CommonAppItem {
    protected CheckBox mCheckBox;
    protected boolean mIsActionMode = false;
    protected boolean mNeedCheckBox = false;
    protected boolean mNeedTrackClick = false;

    public EditableCommonAppItem(Context context) {
        super(context);
    }

    public EditableCommonAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCheckBox = findViewById(android.R.id.checkbox);
        if (mCheckBox != null) {
            // The row's selection drives the box; a tap on it selects the row.
            mCheckBox.setClickable(false);
            mCheckBox.setFocusable(false);
        }
        updateEditViews();
    }

    public void setActionMode(boolean isActionMode) {
        mIsActionMode = isActionMode;
        updateEditViews();
    }

    public void setNeedCheckBox(boolean needCheckBox) {
        mNeedCheckBox = needCheckBox;
        updateEditViews();
    }

    public void setCheckBoxChecked(boolean checked) {
        if (mCheckBox != null) {
            mCheckBox.setChecked(checked);
        }
    }

    /**
     * Tracks a click on the row even when exposure is not tracked.
     */
    public void setNeedTrackClick(boolean needTrackClick) {
        mNeedTrackClick = needTrackClick;
    }

    protected void updateEditViews() {
        if (mCheckBox != null) {
            mCheckBox.setVisibility(mIsActionMode && mNeedCheckBox ? View.VISIBLE : View.GONE);
        }
        if (actionContainer != null) {
            actionContainer.setVisibility(mIsActionMode ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void performClickAction() {
        super.performClickAction();
        if (mNeedTrackClick && !shouldTrackExposureAndClick) {
            onTrackClick();
        }
    }

    @Override
    protected void onTrackClick() {
        if (mRecommendAppInfo != null) {
            super.onTrackClick();
            return;
        }
        if (refInfo == null) {
            return;
        }
        HashMap<String, Object> params = OneTrackAnalyticUtils.createOneTrackParams(refInfo);
        if (params != null) {
            params.put("click_area", "none_button");
            OneTrackAnalyticUtils.trackEvent("click", params);
        }
    }
}
