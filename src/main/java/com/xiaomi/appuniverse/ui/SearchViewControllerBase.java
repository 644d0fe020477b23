/*
 * Wires an auto-complete search field to an OnQueryTextListener. Typing is forwarded as change
 * events, and the editor action submits the current text. search() and setDefaultKeyword() write
 * text into the field from code with the text watcher detached, so those writes raise no change
 * events. Every submission passes through onSubmitQuery. A submit of the still-pending default
 * keyword is re-run through search() with ref "external_hint". Any other non-blank keyword hides
 * the keyboard and goes to the listener. Subclasses decide where the suggestion adapter is shown.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.widget.ClearableAutoCompleteTextView;

public abstract class SearchViewControllerBase {
    private String mDefaultKeyword;
    /**
     * Last text seen by the watcher or written by search(). It suppresses repeated change events
     * and marks a re-search of the same text as "input".
     */
    private String mOldQueryText;

    private OnQueryTextListener mOnQueryTextListener;
    protected ClearableAutoCompleteTextView mSearchEditText;

    public SearchViewControllerBase(ClearableAutoCompleteTextView searchEdit) {
        mSearchEditText = searchEdit;

        // Field initializers run before this constructor body, so both listeners already exist
        // when they are registered here.
        mSearchEditText.setOnEditorActionListener(mOnEditorActionListener);
        mSearchEditText.addTextChangedListener(mTextWatcher);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit, clearing included, passes the whole current text on, not just the changed
            // range.
            onSearchTextChanged(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Empty text submits nothing, but the method returns true in every case, so the editor
            // action is always consumed.
            if (!TextUtils.isEmpty(v.getText())) {
                mSearchEditText.dismissDropDown();
                onSubmitQuery(new SearchQuery(v.getText().toString()));
            }
            return true;
        }
    };

    /**
     * One shared instance, so that setImeVisibility(false) can cancel a show that was posted but
     * has not run yet.
     */
    public Runnable mShowImeRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) mSearchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mSearchEditText, 0, null);
            }
        }
    };

    protected abstract void setSearchHintAdapter(SearchHintAdapterBase<?> adapter);

    private void onSubmitQuery(SearchQuery query) {
        // When the submitted text still equals the default keyword, the keyword is cleared so it
        // matches only once. The query is then re-run through search(), whose nested onSubmitQuery
        // call takes the else branch.
        if (!TextUtils.isEmpty(mDefaultKeyword) && TextUtils.equals(mDefaultKeyword, query.getKeyword())) {
            mDefaultKeyword = "";
            query.setRef("external_hint");
            search(query);
        } else {
            // Whitespace-only keywords are dropped, because getTrimmedLength("  ") is 0.
            if (query != null && TextUtils.getTrimmedLength(query.getKeyword()) > 0) {
                setImeVisibility(false);
                if (mOnQueryTextListener != null) {
                    mOnQueryTextListener.onQuerySubmit(query);
                }
            }
        }
    }

    protected void onSearchTextChanged(String newQueryText) {
        // An event whose text equals the previous one is not forwarded.
        if (mOnQueryTextListener != null && !TextUtils.equals(newQueryText, mOldQueryText)) {
            mOnQueryTextListener.onQueryTextChange(newQueryText);
        }

        // Updated even without a listener, so a listener set later compares against the current
        // text.
        mOldQueryText = newQueryText;
    }

    public void search(SearchQuery query) {
        String queryText = query.getKeyword();
        // If the field already held this text, for example after typing "maps" and then calling
        // search("maps"), the query's ref becomes "input".
        if (TextUtils.equals(mOldQueryText, queryText)) {
            query.setRef("input");
        }

        // The watcher stays detached until after submission, so neither setText nor the listener
        // callback causes a change event.
        mSearchEditText.removeTextChangedListener(mTextWatcher);
        mSearchEditText.setText(queryText);
        // Puts the cursor after the last character.
        mSearchEditText.setSelection(queryText.length());
        mSearchEditText.requestFocus();

        // Recorded as seen so that the next watcher event carrying the same text is not reported.
        mOldQueryText = queryText;
        onSubmitQuery(query);
        mSearchEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * Selects all the text so that typing replaces the keyword. mOldQueryText is left untouched,
     * and submitting the unchanged keyword then goes through the default-keyword branch of
     * onSubmitQuery.
     */
    public void setDefaultKeyword(String keyword) {
        mDefaultKeyword = keyword;
        mSearchEditText.removeTextChangedListener(mTextWatcher);
        mSearchEditText.setText(keyword);
        mSearchEditText.selectAll();
        mSearchEditText.requestFocus();
        mSearchEditText.addTextChangedListener(mTextWatcher);
    }
    /**
     * Showing is posted to the view's queue. Hiding first cancels any queued show, so a late show
     * cannot reopen the keyboard after a hide.
     */
    public void setImeVisibility(final boolean visible) {
        if (visible) {
            mSearchEditText.post(mShowImeRunnable);
        } else {
            mSearchEditText.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) mSearchEditText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
            }
        }
    }
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    /**
     * This class ignores the boolean results of both callbacks.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);
        boolean onQuerySubmit(SearchQuery query);
    }
}
