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

import app.drawables.view.actionmode.ActionModeController;
import miuix.view.ActionModeAnimationListener;
import miuix.view.EditActionMode;

public class EditActionModeImpl extends BaseActionModeImpl implements EditActionMode, ActionModeController {
    private Button mStartButton;
    private Button mEndButton;
    private TextView mTitleView;
    private ActionModeAnimationListener mAnimationListener;

    public EditActionModeImpl(Activity activity, ActionMode.Callback callback, boolean notifyActivity) {
        super(activity, callback, notifyActivity);
    }

    private Button newButton(final int id, int textResId) {
        final Button button = new Button(mActivity);
        button.setId(id);
        button.setText(textResId);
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
        mStartButton = newButton(android.R.id.button1, android.R.string.cancel);
        bar.addView(mStartButton);
        mTitleView = new TextView(mActivity);
        mTitleView.setId(android.R.id.title);
        mTitleView.setGravity(Gravity.CENTER);
        bar.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mEndButton = newButton(android.R.id.button2, android.R.string.selectAll);
        bar.addView(mEndButton);
    }

    @Override
    void onTitleChanged(CharSequence title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    private Button button(int id) {
        return id == android.R.id.button1 ? mStartButton : id == android.R.id.button2 ? mEndButton : null;
    }

    @Override
    public void setButton(int id, int textResId, int backgroundResId) {
        Button button = button(id);
        if (button != null) {
            button.setText(textResId);
            button.setBackgroundResource(backgroundResId);
        }
    }

    @Override
    public void setButtonText(int id, int textResId) {
        Button button = button(id);
        if (button != null) {
            button.setText(textResId);
        }
    }

    @Override
    public void setAnimationListener(ActionModeAnimationListener listener) {
        mAnimationListener = listener;
    }

    /** The bar comes and goes at once: the listener hears the whole animation in one go. */
    private void animate(boolean entering) {
        if (mAnimationListener != null) {
            mAnimationListener.onStart(entering);
            mAnimationListener.onUpdate(entering, 1f);
            mAnimationListener.onStop(entering);
        }
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        animate(true);
        return true;
    }

    @Override
    void onFinished() {
        animate(false);
    }
}
