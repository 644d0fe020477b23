package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MultiChoiceListView extends GroupableEditableListView {
    private boolean mClickAsChoose = false;
    private OnItemCheckedListener mOnItemCheckedListener;

    public interface OnItemCheckedListener {
        void onItemChecked(int i, boolean z);
    }

    public MultiChoiceListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * With click-as-choose on, clicking a checkable item toggles its check instead of normal click
     * handling.
     */
    @Override
    public boolean performItemClick(View view, int i, long j) {
        if (this.mClickAsChoose && isItemCheckable(i)) {
            setItemChecked(i, !isItemChecked(i));
            return true;
        }
        return super.performItemClick(view, i, j);
    }

    public void setClickAsChoose(boolean z) {
        this.mClickAsChoose = z;
    }

    /**
     * The state is stored by super first. The visible-row refresh and callback run only for
     * checkable positions. Every visible row is rebound on each change, so a bulk update repaints
     * once per item.
     */
    @Override
    public void setItemChecked(int i, boolean z) {
        super.setItemChecked(i, z);
        if (isItemCheckable(i)) {
            updateOnScreenCheckedViews();
            if (this.mOnItemCheckedListener != null) {
                this.mOnItemCheckedListener.onItemChecked(i, z);
            }
        }
    }

    public void setOnItemCheckedListener(OnItemCheckedListener onItemCheckedListener) {
        this.mOnItemCheckedListener = onItemCheckedListener;
    }
}
