// Stand-in for the MIUI appcompat library's search action mode: a search input and a cancel button over the top of the page.
package miuix.appcompat.internal.view;

import android.app.Activity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import miuix.view.SearchActionMode;

public class SearchActionModeImpl extends BaseActionModeImpl implements SearchActionMode {
    private EditText mSearchInput;
    private View mAnchorView;
    private View mAnimateView;

    public SearchActionModeImpl(Activity activity, ActionMode.Callback callback, boolean notifyActivity) {
        super(activity, callback, notifyActivity);
    }

    @Override
    void onCreateBar(LinearLayout bar) {
        mSearchInput = new EditText(mActivity);
        mSearchInput.setId(android.R.id.input);
        mSearchInput.setSingleLine(true);
        bar.addView(mSearchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button cancel = new Button(mActivity);
        cancel.setId(android.R.id.button1);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.addView(cancel);
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        if (mAnchorView != null) {
            mAnchorView.setVisibility(View.INVISIBLE);
        }
        mSearchInput.requestFocus();
        return true;
    }

    @Override
    void onFinished() {
        if (mAnchorView != null) {
            mAnchorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setAnchorView(View view) {
        mAnchorView = view;
    }

    @Override
    public void setAnimateView(View view) {
        mAnimateView = view;
    }

    @Override
    public EditText getSearchInput() {
        return mSearchInput;
    }
}
