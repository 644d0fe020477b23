/*
 * List that can turn a plain row click into a check toggle and reports each checked change to an
 * optional listener. It builds on the parent's setItemChecked, and for positions the parent
 * reports as checkable it refreshes the rows on screen.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MultiChoiceListView extends GroupableEditableListView {
    private boolean mClickAsChoose = false;
    private OnItemCheckedListener mOnItemCheckedListener;

    public interface OnItemCheckedListener {
        void onItemChecked(int position, boolean checked);
    }

    public MultiChoiceListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * With click-as-choose on, a checkable row toggles and the click is consumed; otherwise the
     * parent handles the click.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (this.mClickAsChoose && isItemCheckable(position)) {
            setItemChecked(position, !isItemChecked(position));
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    public void setClickAsChoose(boolean clickAsChoose) {
        this.mClickAsChoose = clickAsChoose;
    }

    /**
     * The parent stores the flag first, so the refresh and the listener see the new state. A
     * position that is not checkable still reaches the parent but triggers neither the refresh nor
     * the listener.
     */
    @Override
    public void setItemChecked(int position, boolean checked) {
        super.setItemChecked(position, checked);
        if (isItemCheckable(position)) {
            updateOnScreenCheckedViews();
            if (this.mOnItemCheckedListener != null) {
                this.mOnItemCheckedListener.onItemChecked(position, checked);
            }
        }
    }

    public void setOnItemCheckedListener(OnItemCheckedListener onItemCheckedListener) {
        this.mOnItemCheckedListener = onItemCheckedListener;
    }
}
