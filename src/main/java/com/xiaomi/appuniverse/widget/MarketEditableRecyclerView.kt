/*
 * Adds multi-select editing to a RecyclerView. Setting an adapter builds a SelectionTracker for it
 * and hands that tracker to the adapter, the predicate, the state observer and a touch listener.
 * startActionMode then opens an ActionMode whose callback drives the selection and forwards each
 * event to an optional caller callback. A non-null adapter must be set before startActionMode,
 * which throws otherwise. The predicate, the observer and the touch-enable flag may be set
 * earlier; they are stored and applied when a tracker is built.
 */
package com.xiaomi.appuniverse.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.rvselection.ItemStateChangedObserver
import com.xiaomi.appuniverse.util.rvselection.SelectionItemTouchListener
import com.xiaomi.appuniverse.util.rvselection.SelectionPredicate
import com.xiaomi.appuniverse.util.rvselection.SelectionTracker
import miuix.recyclerview.widget.RecyclerView

class MarketEditableRecyclerView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    // Kept so it is also registered on each tracker that a later setAdapter call builds, not only
    // on the current one.
    private var itemStateChangedObserver: ItemStateChangedObserver? = null
    private var tracker: SelectionTracker? = null
    private var selectionTouchListener: SelectionItemTouchListener? = null
    // Stored separately because the touch listener may not exist yet; setAdapter reads this flag
    // when it creates the listener.
    private var selectionTouchEnabled = false
    var selectionPredicate: SelectionPredicate? = null
        set(predicate) {
            // Only a non-null predicate is forwarded to the current tracker; setAdapter reapplies
            // the stored value to each new tracker.
            predicate?.let { tracker?.setSelectionPredicate(it) }
            field = predicate
        }
    // Optional caller callback; startActionMode copies it into the wrapper on each call, so a
    // change takes effect the next time a mode starts.
    var actionModeCallback: ActionMode.Callback? = null
    // Created on the first startActionMode and reused afterwards, with its tracker and caller
    // callback refreshed on each start.
    private var actionModeCallbackWrapper: EditableActionModeCallback? = null

    // A null adapter leaves the tracker, touch listener and wrapper as they were.
    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        if (null != adapter) {
            // Each non-null adapter gets a new tracker, keyed by a string built from this view's
            // toString, with the stored predicate applied at once.
            tracker = SelectionTracker.Builder("tracker-$this", adapter).build().also {
                selectionPredicate?.let(it::setSelectionPredicate)
            }

            itemStateChangedObserver?.let { tracker?.addItemStateChangedObserver(it) }
            if (adapter is SelectionTrackerAdapter) {
                tracker?.let {
                    (adapter as SelectionTrackerAdapter).setSelectionTracker(it)
                }
            }
            // An adapter that is itself a SelectionPredicate is set after the stored
            // selectionPredicate, so it is the later of the two calls on this tracker.
            if (adapter is SelectionPredicate) {
                tracker?.setSelectionPredicate(adapter as SelectionPredicate)
            }
            // The touch listener is built once, from the first tracker. Later adapters only
            // retarget it to their new tracker, and it is attached only if enabling was requested
            // before.
            if (null == selectionTouchListener) {
                tracker?.let { tracker ->
                    selectionTouchListener = SelectionItemTouchListener(this, tracker)
                    if (selectionTouchEnabled) {
                        selectionTouchListener?.let {
                            addOnItemTouchListener(it)
                        }
                    }
                }
            } else {
                tracker?.let { selectionTouchListener?.setTracker(it) }
            }
        }
    }

    fun isItemSelected(position: Int): Boolean {
        // Returns false while no adapter has been set.
        return tracker?.isSelected(position) ?: false
    }

    fun setItemSelected(position: Int, selected: Boolean) {
        tracker?.let {
            if (selected) it.select(position) else it.deselect(position)
        }
    }

    fun setItemStateChangedObserver(observer: ItemStateChangedObserver) {
        itemStateChangedObserver = observer
        itemStateChangedObserver?.let { tracker?.addItemStateChangedObserver(it) }
    }

    // If no adapter has been set yet, only the flag is stored, and setAdapter attaches the
    // listener later.
    fun setSelectionTouchListenerEnabled(enable: Boolean) {
        selectionTouchEnabled = enable
        selectionTouchListener?.let {
            if (enable) {
                addOnItemTouchListener(it)
            } else {
                removeOnItemTouchListener(it)
            }
        }
    }

    fun startActionMode() {
        if (null == tracker) {
            throw IllegalArgumentException("must set adapter before startActionMode.")
        }
        // One wrapper is reused across modes, and it is pointed at the current tracker and caller
        // callback before the View's own startActionMode is called.
        if (null == actionModeCallbackWrapper) {
            actionModeCallbackWrapper = EditableActionModeCallback(this, tracker as SelectionTracker)
        }
        actionModeCallbackWrapper?.let { w ->
            tracker?.let { w.tracker = it }
            w.wrapper = actionModeCallback
            startActionMode(w)
        }
    }

    fun clearSelection() {
        tracker?.clearSelection()
    }

    fun updateActionModeStatus(actionMode: ActionMode?) {
        // Does nothing before the first startActionMode, since the wrapper does not exist yet.
        actionModeCallbackWrapper?.updateActionModeStatus(actionMode)
    }

    // ActionMode callback that does the selection work itself and then forwards each event to
    // wrapper when one is set.
    class EditableActionModeCallback(
        private val recyclerView: RecyclerView,
        tracker: SelectionTracker
    ) : ActionMode.Callback {
        var wrapper: ActionMode.Callback? = null
        var actionMode: ActionMode? = null
        var tracker: SelectionTracker = tracker
            set(tracker) {
                // Retargeting the tracker also retargets the internal touch listener, so touches
                // during the mode act on the new tracker.
                trackerTouchListener.setTracker(tracker)
                field = tracker
            }

        /**
         * This listener is separate from the view's own selection listener and is attached only
         * while an action mode is open. It is assigned in init, which runs after the property
         * initializers above.
         */
        private val trackerTouchListener: SelectionItemTouchListener

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode!!.setTitle(R.string.select_item)
            actionMode = mode
            // The touch listener is added before the caller callback is asked. A false answer from
            // that callback ends creation early and skips the row refresh and the status update.
            recyclerView.addOnItemTouchListener(trackerTouchListener)
            if (null != wrapper) {
                if (!wrapper!!.onCreateActionMode(mode, menu)) {
                    return false
                }
            }
            actionMode = mode
            // Rebinds every row so that each item can draw its selection state for edit mode.
            recyclerView.adapter?.notifyDataSetChanged()
            updateActionModeStatus(mode)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // With no wrapper this returns false, meaning the menu was not changed.
            return wrapper?.onPrepareActionMode(mode, menu) ?: false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // button1 (cancel) finishes the mode and button2 toggles between select all and
            // deselect all. Status is refreshed before the caller callback sees the click, and the
            // callback's answer is returned.
            if (null != item && item.itemId == android.R.id.button1) {
                mode!!.finish()
            } else if (null != item && item.itemId == android.R.id.button2) {
                if (tracker.isAllSelected) {
                    tracker.deselectAll()
                } else {
                    tracker.selectAll()
                }
            }
            updateActionModeStatus(mode)
            return wrapper?.onActionItemClicked(mode, item) ?: false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Undoes onCreateActionMode: it stops touch selection, empties the selection and
            // rebinds the rows before telling the caller callback.
            actionMode = null
            recyclerView.removeOnItemTouchListener(trackerTouchListener)
            tracker.clearSelection()
            recyclerView.adapter?.notifyDataSetChanged()
            wrapper?.onDestroyActionMode(mode)
        }

        /**
         * Example: with 3 of 10 items selected, the title becomes items_selected formatted with
         * "3", button2 shows select_all and menu group 0 is enabled. With 0 selected, the title is
         * select_item and group 0 is disabled.
         */
        fun updateActionModeStatus(actionMode: ActionMode?) {
            actionMode?.apply {
                val selectCount = tracker.selectionSize
                if (selectCount == 0) {
                    setTitle(R.string.select_item)
                } else {
                    title = recyclerView.resources.getString(
                        R.string.items_selected,
                        selectCount.toString()
                    )
                }
                // Miuix edit mode: select-all toggle and cancel buttons
                if (this is miuix.view.EditActionMode) {
                    setButton(
                        android.R.id.button2,
                        if (tracker.isAllSelected) R.string.deselect_all else R.string.select_all,
                        buttonResId
                    )
                    setButton(android.R.id.button1, R.string.cancel, buttonResId)
                }
                menu.setGroupEnabled(0, selectCount != 0)
            }
        }

        /**
         * Button background chosen by the dark-mode setting, which is read again on each
         * updateActionModeStatus.
         */
        private val buttonResId: Int
            private get() = if (Client.isEnableDarkMode()) R.drawable.action_btn_cancel_bg else R.drawable.action_btn_select_bg

        init {
            trackerTouchListener = SelectionItemTouchListener(recyclerView, tracker)
        }
    }
}
