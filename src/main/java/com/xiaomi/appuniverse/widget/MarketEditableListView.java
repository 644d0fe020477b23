/*
 * Keeps its own per-position checked flags for a ListView in multi-choice action mode, and keeps
 * row check boxes, the mode title and the mode menu in step with them. setAdapter wraps the
 * caller's adapter, so every row built in getView has its check box shown, hidden and set from
 * mCheckedStates. setMultiChoiceModeListener wraps the caller's listener, so mode creation, item
 * toggles and destruction update this view before the call is passed on. mActionMode is set from
 * mode creation until the mode ends, and while it is set clicks toggle items. Both wrappers are
 * used without null checks, so setAdapter and setMultiChoiceModeListener should be called first.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.xiaomi.appuniverse.R;

import java.util.ArrayList;
import java.util.List;

import app.drawables.view.actionmode.ActionModeController;

import miuix.view.ActionModeAnimationListener;

public class MarketEditableListView extends ListView {
    /**
     * Tag key under which each row view caches its check box, so the id lookup runs once per row
     * view.
     */
    private static final int KEY_CHECKBOX = Integer.MAX_VALUE;
    private ActionMode mActionMode;
    private MultiChoiceModeListenerWrapper mActionModeListenerWrapper;
    /**
     * Buffer reused by getCheckBoxesInListView, which clears and refills it on every call, so a
     * returned list is only valid until the next call.
     */
    private List<CheckBox> mCheckBoxList;
    private ListAdapterWrapper mAdapter;
    /**
     * Checked flag per adapter position. A position never put reads as false, and every flag is
     * cleared when the action mode is destroyed.
     */
    protected SparseBooleanArray mCheckedStates;
    /**
     * Bottom edge of the first row toggled since the mode was created, or -1 while none has been
     * recorded. It is used to scroll that row into view when the enter animation ends.
     */
    private int mLastBottom;
    /**
     * Set by setAllItemsChecked so the per-item callbacks skip their row and title updates; one
     * refresh runs after the loop.
     */
    private boolean mPreventDispatchItemCheckedStateChange;
    /**
     * Not assigned here; while false, the header count is taken as zero in
     * onItemCheckedStateChanged.
     */
    private boolean mSupportHeaderView;

    public MarketEditableListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mCheckBoxList = new ArrayList();
        this.mCheckedStates = new SparseBooleanArray();
    }

    /**
     * Returns the cached check box, or looks it up by id and caches it. Rows without one return
     * null, and because a miss is not cached, those rows repeat the lookup on every call.
     */
    private CheckBox findCheckBoxByView(View view) {
        CheckBox checkBox = (CheckBox) view.getTag(KEY_CHECKBOX);
        if (checkBox == null && (checkBox = (CheckBox) view.findViewById(R.id.local_app_checkbox)) != null) {
            view.setTag(KEY_CHECKBOX, checkBox);
        }
        return checkBox;
    }

    /**
     * Counts positions that are both checked and enabled, so a flagged disabled row is not
     * counted. Example: 5 rows with positions 1 and 3 checked and position 3 disabled gives 1.
     */
    private int getCheckedCount() {
        int checkedCount = 0;
        for (int i = 0; i < this.mAdapter.getCount(); i++) {
            if (isItemChecked(i) && this.mAdapter.isEnabled(i)) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    /**
     * Only attached children, which are the rows on screen, are visited. Off-screen rows get their
     * state from getView when they are bound again.
     */
    private List<CheckBox> getCheckBoxesInListView() {
        int childCount = getChildCount();
        List<CheckBox> list = this.mCheckBoxList;
        list.clear();
        for (int i = 0; i < childCount; i++) {
            CheckBox checkBox = findCheckBoxByView(getChildAt(i));
            if (checkBox != null) {
                list.add(checkBox);
            }
        }
        return list;
    }

    /**
     * Disabled positions are skipped, so an adapter with no rows, or with no enabled rows, returns
     * true.
     */
    public boolean isAllItemsChecked() {
        int count = this.mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (this.mAdapter.isEnabled(i) && !this.mCheckedStates.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads this view's own flags instead of the base list's choice state.
     */
    @Override
    public boolean isItemChecked(int position) {
        return this.mCheckedStates.get(position);
    }

    /**
     * While a mode is active, a click toggles the item and is consumed, so the base click handling
     * never runs.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (this.mActionMode != null) {
            setItemChecked(position, !this.mCheckedStates.get(position));
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    /**
     * Disabled positions are forced to false. During the loop the per-item dispatch is suppressed,
     * so the wrapped listener is not told of each change. The title, the button and the on-screen
     * boxes are refreshed once afterwards.
     */
    public void setAllItemsChecked(boolean checked) {
        this.mPreventDispatchItemCheckedStateChange = true;
        int count = this.mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (this.mAdapter.isEnabled(i)) {
                setItemChecked(i, checked);
            } else {
                setItemChecked(i, false);
            }
        }
        this.mPreventDispatchItemCheckedStateChange = false;
        updateCheckStatus(this.mActionMode);
        updateOnScreenCheckedViews();
    }

    /**
     * Stores the flag without calling the base implementation. Outside a mode nothing else
     * happens; inside a mode the change goes through the wrapper listener, which refreshes the row
     * and the title.
     */
    @Override
    public void setItemChecked(int position, boolean checked) {
        this.mCheckedStates.put(position, checked);
        if (this.mActionMode != null) {
            this.mActionModeListenerWrapper.onItemCheckedStateChanged(this.mActionMode, position, this.mAdapter.getItemId(position), checked);
        }
    }

    @Override
    public void setMultiChoiceModeListener(MultiChoiceModeListener multiChoiceModeListener) {
        // The wrapper is kept so that setItemChecked and startActionMode can drive it directly.
        this.mActionModeListenerWrapper = new MultiChoiceModeListenerWrapper(multiChoiceModeListener);
        super.setMultiChoiceModeListener(this.mActionModeListenerWrapper);
    }

    /**
     * Starts a mode with the wrapper listener. Calling this again before the current mode ends
     * throws.
     */
    public void startActionMode() {
        if (this.mActionMode != null) {
            throw new IllegalStateException("the action mode has start and not finish");
        }
        startActionMode(this.mActionModeListenerWrapper);
    }

    /**
     * The title is the select prompt when nothing is checked and the formatted count otherwise.
     * button2 switches between select all and deselect all, and menu group 0 is enabled only when
     * something is checked. The mode is cast to ActionModeController; a null mode is ignored.
     */
    public void updateCheckStatus(ActionMode actionMode) {
        if (actionMode != null) {
            int checkedCount = getCheckedCount();
            if (checkedCount == 0) {
                actionMode.setTitle(R.string.select_item);
            } else {
                actionMode.setTitle(getResources().getString(R.string.items_selected, String.valueOf(checkedCount)));
            }
            ((ActionModeController) actionMode).setButtonText(android.R.id.button2, isAllItemsChecked() ? R.string.deselect_all : R.string.select_all);
            actionMode.getMenu().setGroupEnabled(0, (checkedCount == 0 ? false : true));
        }
    }

    /**
     * Copies the stored flag to the row's check box, or to the row itself when it is Checkable and
     * has no check box. A null view, as for a position that is off screen, is skipped.
     */
    public void updateOnScreenCheckedView(View view, int position, long id) {
        if (view != null) {
            boolean checked = this.mCheckedStates.get(position);
            CheckBox checkBox = findCheckBoxByView(view);
            if (checkBox != null) {
                checkBox.setChecked(checked);
            } else if (view instanceof Checkable) {
                ((Checkable) view).setChecked(checked);
            }
        }
    }

    /**
     * Child i shows adapter position firstVisiblePosition + i; for example, with first visible
     * position 10, child 2 is position 12.
     */
    protected void updateOnScreenCheckedViews() {
        int firstVisiblePosition = getFirstVisiblePosition();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            updateOnScreenCheckedView(child, firstVisiblePosition + i, this.mAdapter.getItemId(i + firstVisiblePosition));
        }
    }

    /**
     * Every adapter is wrapped, so all row binding passes through ListAdapterWrapper.getView.
     */
    @Override
    public void setAdapter(ListAdapter listAdapter) {
        this.mAdapter = new ListAdapterWrapper(listAdapter);
        super.setAdapter(this.mAdapter);
    }

    /**
     * Forwards to the wrapped adapter, except that getView adjusts the row check box. Observers
     * are registered on the wrapped adapter, so the notify methods also notify the wrapped adapter
     * when it is a BaseAdapter.
     */
    private class ListAdapterWrapper extends BaseAdapter implements WrapperListAdapter {
        private ListAdapter mWrapped;

        public ListAdapterWrapper(ListAdapter listAdapter) {
            this.mWrapped = listAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return this.mWrapped.areAllItemsEnabled();
        }

        @Override
        public int getCount() {
            return this.mWrapped.getCount();
        }

        /**
         * When the wrapped adapter is not a BaseAdapter, this falls back to BaseAdapter's default,
         * which builds the view through this wrapper's getView.
         */
        @Override
        public View getDropDownView(int position, View view, ViewGroup viewGroup) {
            return this.mWrapped instanceof android.widget.BaseAdapter ? ((android.widget.BaseAdapter)this.mWrapped).getDropDownView(position, view, viewGroup) : super.getDropDownView(position, view, viewGroup);
        }

        @Override
        public Object getItem(int position) {
            return this.mWrapped.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return this.mWrapped.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return this.mWrapped.getItemViewType(position);
        }

        /**
         * In multiple-modal mode, the box shows only while a mode is active and the row is
         * enabled, and the row's enabled state follows the adapter. In single mode the box is
         * hidden, and in any other mode its visibility is left as the wrapped adapter set it. The
         * box always gets the stored flag, because a recycled row can carry another position's
         * state.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View itemView = this.mWrapped.getView(position, view, viewGroup);
            CheckBox checkBox = findCheckBoxByView(itemView);
            if (checkBox != null) {
                int choiceMode = getChoiceMode();
                boolean itemChecked = isItemChecked(position);
                if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
                    boolean enabled = MarketEditableListView.this.mAdapter.isEnabled(position);
                    checkBox.setVisibility((mActionMode != null && enabled) ? View.VISIBLE : View.GONE);
                    itemView.setEnabled(enabled);
                } else if (choiceMode == CHOICE_MODE_SINGLE) {
                    checkBox.setVisibility(View.GONE);
                }
                checkBox.setChecked(itemChecked);
            }
            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return this.mWrapped.getViewTypeCount();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return this.mWrapped;
        }

        @Override
        public boolean hasStableIds() {
            return this.mWrapped.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return this.mWrapped.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return this.mWrapped.isEnabled(position);
        }

        @Override
        public void notifyDataSetChanged() {
            if (this.mWrapped instanceof android.widget.BaseAdapter) {
                ((android.widget.BaseAdapter)this.mWrapped).notifyDataSetChanged();
            }
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            if (this.mWrapped instanceof android.widget.BaseAdapter) {
                ((android.widget.BaseAdapter)this.mWrapped).notifyDataSetInvalidated();
            }
            super.notifyDataSetInvalidated();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            this.mWrapped.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            this.mWrapped.unregisterDataSetObserver(dataSetObserver);
        }
    }

    /**
     * Updates this view around each mode event, then passes the event to the caller's listener.
     */
    private class MultiChoiceModeListenerWrapper implements MultiChoiceModeListener {
        /**
         * isEntering is true while entering the mode. On entry checkboxes start one width to the right and
         * fully transparent; onUpdate slides them in.
         */
        private ActionModeAnimationListener mActionModeAnimationListener = new ActionModeAnimationListener() {
            @Override
            public void onStart(boolean isEntering) {
                if (isEntering) {
                    for (CheckBox checkBox : getCheckBoxesInListView()) {
                        checkBox.setTranslationX(checkBox.getWidth());
                        checkBox.setAlpha(0.0f);
                    }
                }
            }

            // At the end of an exit, clears mActionMode and hides the check boxes that are on
            // screen.
            @Override
            public void onStop(boolean isEntering) {
                if (!isEntering) {
                    mActionMode = null;
                    for (CheckBox checkBox : getCheckBoxesInListView()) {
                        checkBox.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onUpdate(boolean isEntering, float progress) {
                // Progress is reversed on exit. Example: entering with progress 0.25 gives alpha 0.25 and
                // shifts the box by 0.75 of its width; exiting with progress 0.25 gives alpha 0.75.
                if (!isEntering) {
                    progress = 1.0f - progress;
                }
                for (CheckBox checkBox : getCheckBoxesInListView()) {
                    checkBox.setAlpha(progress);
                    checkBox.setTranslationX((1.0f - progress) * ((float) checkBox.getWidth()));
                }
                // Runs only at the end of the enter animation. If the recorded row bottom lies
                // below the list height, the list scrolls by the difference over 100 ms. Example:
                // bottom 1200 and height 1000 scroll by 200 px. The reset value of -1 never
                // scrolls.
                if (!isEntering || progress != 1.0f) {
                    return;
                }
                int height = getHeight();
                if (mLastBottom > height) {
                    smoothScrollBy(mLastBottom - height, 100);
                }
            }
        };
        AbsListView.MultiChoiceModeListener mWrapper;

        public MultiChoiceModeListenerWrapper(AbsListView.MultiChoiceModeListener multiChoiceModeListener) {
            this.mWrapper = multiChoiceModeListener;
        }

        /**
         * button1 finishes the mode and button2 toggles select all. In both cases the click is
         * still passed to the caller's listener, whose result is returned.
         */
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == android.R.id.button1) {
                actionMode.finish();
            } else if (menuItem.getItemId() == android.R.id.button2) {
                setAllItemsChecked(!isAllItemsChecked());
            }
            return this.mWrapper.onActionItemClicked(actionMode, menuItem);
        }

        /**
         * mActionMode is set before the caller's listener runs, so setItemChecked calls made from
         * it are dispatched. If the listener declines, mActionMode is reset to null. On success,
         * long clicks are turned off, the animation listener is attached, rows are bound again so
         * the check boxes appear, the title is refreshed and mLastBottom is reset.
         */
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.setTitle(R.string.select_item);
            mActionMode = actionMode;
            if (this.mWrapper.onCreateActionMode(actionMode, menu)) {
                setLongClickable(false);
                mActionMode = actionMode;
                ((ActionModeController) mActionMode).setAnimationListener(this.mActionModeAnimationListener);
                MarketEditableListView.this.mAdapter.notifyDataSetChanged();
                updateCheckStatus(actionMode);
                mLastBottom = -1;
                return true;
            }
            mActionMode = null;
            return false;
        }

        /**
         * Clears every flag and binds the rows again so their boxes are hidden and unchecked, then
         * passes the event on.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mActionMode = null;
            mCheckedStates.clear();
            MarketEditableListView.this.mAdapter.notifyDataSetChanged();
            this.mWrapper.onDestroyActionMode(actionMode);
        }

        /**
         * Suppressed while setAllItemsChecked runs. Only positions in the range from the header
         * count up to the header count plus the item count are handled, and any others are dropped
         * without being passed on. Example: with 2 headers counted and 10 items, positions 2 to 11
         * pass.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            if (mPreventDispatchItemCheckedStateChange) {
                return;
            }
            int headerViewsCount = mSupportHeaderView ? getHeaderViewsCount() : 0;
            int count = mAdapter.getCount();
            if (position >= headerViewsCount && position < count + headerViewsCount) {
                updateOnScreenCheckedView(getChildAt(position - getFirstVisiblePosition()), position, id);
                updateCheckStatus(actionMode);
                this.mWrapper.onItemCheckedStateChanged(actionMode, position, id, checked);
                if (mLastBottom == -1) {
                    View child = getChildAt(position - getFirstVisiblePosition());
                    if (child != null) {
                        mLastBottom = child.getBottom();
                    }
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return this.mWrapper.onPrepareActionMode(actionMode, menu);
        }
    }
}
