/*
 * Provides a search bar that submits the text typed into the inherited mSearchEditText, falling
 * back to the field's hint when it is empty, and that may route a submit through a login dialog
 * first. onFinishInflate attaches an editor-action listener for submits and a text watcher that
 * reports each edit through notifySearchTextChanged while keeping the soft input hidden. query and
 * setSearchHint change the text themselves, so they detach the watcher around that change and the
 * edit is not reported as typing. Each submit goes out through notifySearchSubmit as a SearchQuery
 * tagged "input" or "external_hint".
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.xmsf.account.LoginManager;
import com.xiaomi.xmsf.account.SearchLoginHelper;

public class ActionBarSearchViewH5 extends ActionBarSearchView {

    private static final String TAG = "ActionBarSearchViewH5";

    /**
     * Returns true in every case, so the IME action is always treated as handled, even when
     * nothing is submitted because both the text and the hint are empty.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = (textView, i, keyEvent) -> {
        CharSequence queryText = textView.getText();
        String searchFrom = "input";
        if (TextUtils.isEmpty(queryText)) {
            // With an empty field, the hint becomes the query and the field's text, and the cursor
            // moves to its end; for example, an empty field with hint "maps" submits "maps" tagged
            // "external_hint". The watcher is attached here, so this setText is also reported as a
            // text change.
            queryText = textView.getHint();
            textView.setText(queryText);
            if (textView instanceof EditText) {
                if (!TextUtils.isEmpty(queryText)) {
                    ((EditText) textView).setSelection(queryText.length());
                }
            }
            searchFrom = "external_hint";
        }
        if (!TextUtils.isEmpty(queryText)) {
            // showSearchLoginDialog casts getContext() to Activity, so the dialog path is taken
            // only when the context is one; otherwise the query is submitted directly.
            if (SearchLoginHelper.needShowDialog(queryText.toString()) && getContext() instanceof Activity) {
                showSearchLoginDialog(queryText, searchFrom);
            } else {
                notifySearchSubmit(new SearchQuery(queryText.toString(), searchFrom));
            }
        }
        return true;
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            notifySearchTextChanged(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    public ActionBarSearchViewH5(Context context) {
        this(context, null);
    }

    public ActionBarSearchViewH5(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ActionBarSearchViewH5(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    private void showSearchLoginDialog(CharSequence queryText, String searchFrom) {
        // The keyboard is hidden and collapsed before the dialog opens. The captured query is
        // submitted only when login succeeds; on failure it is dropped.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        MarketUtils.collapseSoftInputMethod(mSearchEditText);
        SearchLoginHelper.showSearchLoginDialog((Activity) getContext(), new LoginManager.LoginCallback() {
            @Override
            public void onLoginSucceed(String userId, String serviceToken, String security) {
                notifySearchSubmit(new SearchQuery(queryText.toString(), searchFrom));
            }

            @Override
            public void onLoginFailed(int code) {
                // ignore
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mSearchEditText is used straight after super.onFinishInflate, so it must be set by the
        // time that returns.
        mSearchEditText.setOnEditorActionListener(mOnEditorActionListener);
        mSearchEditText.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void query(SearchQuery searchQuery) {
        try {
            // Detaching the watcher keeps the setText below from being reported as a text change.
            // Any exception in this block is logged and not rethrown.
            mSearchEditText.removeTextChangedListener(mTextWatcher);
            String keyword = searchQuery.getKeyword();
            mSearchEditText.setText(keyword);
            mSearchEditText.setSelection(keyword.length());
            mSearchEditText.requestFocus();
            notifySearchSubmit(searchQuery);
            mSearchEditText.addTextChangedListener(mTextWatcher);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void setSearchHint(String hint) {
        mSearchEditText.removeTextChangedListener(mTextWatcher);
        // The flag decides whether the value appears as a grey hint or as real text; in both cases
        // the field is fully selected so typing replaces its content.
        if (ClientConfig.get().showSearchTextHint) {
            mSearchEditText.setHint(hint);
        } else {
            mSearchEditText.setText(hint);
        }
        mSearchEditText.selectAll();
        mSearchEditText.requestFocus();
        mSearchEditText.addTextChangedListener(mTextWatcher);
    }
}
