// Stand-in for the MIUI appcompat library's edit action mode: cancel button, title and select-all button over the top of the page.
package miuix.appcompat.internal.view;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import miuix.view.EditActionMode;

public class EditActionModeImpl extends BaseActionModeImpl implements EditActionMode {
    private Button mStartButton;
    private Button mEndButton;
    private TextView mTitleView;

    public EditActionModeImpl(Activity activity, ActionMode.Callback callback, boolean notifyActivity) {
        super(activity, callback, notifyActivity);
    }

    private Button newButton(final int id) {
        final Button button = new Button(mActivity);
        button.setId(id);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchButtonClick(id, button.getText());
            }
        });
        return button;
    }

    @Override
    void onCreateBar(LinearLayout bar) {
        mStartButton = newButton(android.R.id.button1);
        bar.addView(mStartButton);
        mTitleView = new TextView(mActivity);
        mTitleView.setId(android.R.id.title);
        mTitleView.setGravity(Gravity.CENTER);
        bar.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mEndButton = newButton(android.R.id.button2);
        bar.addView(mEndButton);
    }

    @Override
    void onTitleChanged(CharSequence title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    @Override
    public void setButton(int id, int textResId, int backgroundResId) {
        Button button = id == android.R.id.button1 ? mStartButton : id == android.R.id.button2 ? mEndButton : null;
        if (button == null) {
            return;
        }
        button.setText(textResId);
        button.setBackgroundResource(backgroundResId);
        button.setVisibility(View.VISIBLE);
    }
}
