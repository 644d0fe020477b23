/*
 * Wraps a modal ListPopupWindow that shows string items as single-choice rows. setItems builds the
 * adapter and setAnchorView gives the position. show displays the list and then checks the
 * remembered row, since the list exists only after showing. A row click stores its position, tells
 * the listener and dismisses. The popup's dismiss listener then reports onDismiss, so a pick
 * yields onItemSelected before onDismiss.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

/**
 * A single-choice menu that drops down from an anchor view. The listener hears when it shows,
 * when an item is picked (the menu then closes) and when it closes.
 */
public class DropDownChoiceMenu {

    public interface OnMenuListener {
        void onItemSelected(DropDownChoiceMenu menu, int position);

        void onShow();

        void onDismiss();
    }

    private final Context mContext;
    private final ListPopupWindow mPopup;
    /**
     * Starting with an empty array keeps the range check in show valid before any setItems.
     */
    private String[] mItems = new String[0];
    /**
     * -1 means no row is checked.
     */
    private int mSelectedItem = -1;
    private OnMenuListener mOnMenuListener;

    public DropDownChoiceMenu(Context context) {
        mContext = context;
        mPopup = new ListPopupWindow(context);
        mPopup.setModal(true);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembered so that the next show checks this row.
                mSelectedItem = position;
                if (mOnMenuListener != null) {
                    mOnMenuListener.onItemSelected(DropDownChoiceMenu.this, position);
                }
                dismiss();
            }
        });
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOnMenuListener != null) {
                    mOnMenuListener.onDismiss();
                }
            }
        });
    }

    public void setItems(String[] items) {
        // Null is stored as an empty array, so the menu shows no rows.
        mItems = items != null ? items : new String[0];
        mPopup.setAdapter(new ArrayAdapter<>(mContext,
                android.R.layout.simple_list_item_single_choice, mItems));
    }

    public void setAnchorView(View anchor) {
        mPopup.setAnchorView(anchor);
    }

    public void setSelectedItem(int position) {
        // No range check is done here; show ignores a position outside the items.
        mSelectedItem = position;
    }

    public void setOnMenuListener(OnMenuListener listener) {
        mOnMenuListener = listener;
    }

    /**
     * Needs an anchor; the checked row is the selected item.
     */
    public void show() {
        // Without an anchor nothing shows and onShow is not called.
        if (mPopup.getAnchorView() == null) {
            return;
        }
        mPopup.show();
        // The list view exists only once the popup has shown, so choice mode and the check are set
        // after show.
        if (mPopup.getListView() != null) {
            mPopup.getListView().setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);
            if (mSelectedItem >= 0 && mSelectedItem < mItems.length) {
                mPopup.getListView().setItemChecked(mSelectedItem, true);
            }
        }
        if (mOnMenuListener != null) {
            mOnMenuListener.onShow();
        }
    }

    public void dismiss() {
        // Dismissing a closed menu is a no-op and does not report onDismiss.
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }
}
