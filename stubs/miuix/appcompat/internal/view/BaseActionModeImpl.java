// Stand-in for the MIUI appcompat library's action mode base: a bar over the top of the page and the mode's menu as a row of buttons at its foot.
package miuix.appcompat.internal.view;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Builds the mode's views as plain layouts added to the activity's content view: a white bar at
 * the top that subclasses fill in onCreateBar, and a row of Buttons at the bottom that mirrors the
 * visible menu items and is rebound before each draw. Subtitle and custom view are only stored and
 * never shown, so this stub draws less than the library's action modes.
 */
abstract class BaseActionModeImpl extends ActionMode {
    final Activity mActivity;
    private final ActionMode.Callback mCallback;
    /** True when the activity started the mode itself and so must be told when it ends. */
    private final boolean mNotifyActivity;
    private final MenuBuilder mMenu;
    private CharSequence mTitle;
    private CharSequence mSubtitle;
    private View mCustomView;
    private LinearLayout mBar;
    private LinearLayout mMenuBar;
    private boolean mFinished;

    private final ViewTreeObserver.OnPreDrawListener mMenuStateUpdater = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            bindMenuBar();
            return true;
        }
    };

    BaseActionModeImpl(Activity activity, ActionMode.Callback callback, boolean notifyActivity) {
        mActivity = activity;
        mCallback = callback;
        mNotifyActivity = notifyActivity;
        mMenu = new MenuBuilder(activity);
    }

    int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mActivity.getResources().getDisplayMetrics()));
    }

    ActionMode.Callback getCallback() {
        return mCallback;
    }

    /** The views of the bar over the page, added to it in order. */
    abstract void onCreateBar(LinearLayout bar);

    /** Creates the mode through its callback and shows it; false when the callback declines. */
    public boolean start() {
        mBar = new LinearLayout(mActivity);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        mBar.setBackgroundColor(Color.WHITE);
        onCreateBar(mBar);
        if (!mCallback.onCreateActionMode(this, mMenu)) {
            return false;
        }
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        content.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mMenuBar = new LinearLayout(mActivity);
        mMenuBar.setGravity(Gravity.CENTER);
        mMenuBar.setBackgroundColor(Color.WHITE);
        content.addView(mMenuBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mMenuBar.getViewTreeObserver().addOnPreDrawListener(mMenuStateUpdater);
        invalidate();
        if (mNotifyActivity) {
            mActivity.onActionModeStarted(this);
        }
        return true;
    }

    private void bindMenuBar() {
        if (mMenuBar == null) {
            return;
        }
        int visible = 0;
        for (int i = 0; i < mMenu.size(); i++) {
            if (mMenu.getItem(i).isVisible()) {
                visible++;
            }
        }
        if (mMenuBar.getChildCount() != visible) {
            mMenuBar.removeAllViews();
            for (int i = 0; i < mMenu.size(); i++) {
                final MenuItem item = mMenu.getItem(i);
                if (!item.isVisible()) {
                    continue;
                }
                Button button = new Button(mActivity);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.isEnabled()) {
                            mCallback.onActionItemClicked(BaseActionModeImpl.this, item);
                        }
                    }
                });
                button.setTag(item);
                mMenuBar.addView(button);
            }
        }
        for (int i = 0; i < mMenuBar.getChildCount(); i++) {
            Button button = (Button) mMenuBar.getChildAt(i);
            MenuItem item = (MenuItem) button.getTag();
            button.setText(item.getTitle());
            button.setEnabled(item.isEnabled());
        }
        mMenuBar.setVisibility(visible == 0 ? View.GONE : View.VISIBLE);
    }

    /** Tells the callback that a bar button with this id was clicked, as a menu item. */
    void dispatchButtonClick(int id, CharSequence title) {
        MenuBuilder buttons = new MenuBuilder(mActivity);
        mCallback.onActionItemClicked(this, buttons.add(Menu.NONE, id, Menu.NONE, title));
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        onTitleChanged(title);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(mActivity.getText(resId));
    }

    void onTitleChanged(CharSequence title) {
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mSubtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(mActivity.getText(resId));
    }

    @Override
    public void setCustomView(View view) {
        mCustomView = view;
    }

    @Override
    public void invalidate() {
        mCallback.onPrepareActionMode(this, mMenu);
        bindMenuBar();
    }

    @Override
    public void finish() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        mCallback.onDestroyActionMode(this);
        for (View view : new View[] {mBar, mMenuBar}) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        if (mMenuBar != null) {
            mMenuBar.getViewTreeObserver().removeOnPreDrawListener(mMenuStateUpdater);
        }
        onFinished();
        if (mNotifyActivity) {
            mActivity.onActionModeFinished(this);
        }
    }

    void onFinished() {
    }

    @Override
    public Menu getMenu() {
        return mMenu;
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    @Override
    public View getCustomView() {
        return mCustomView;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mActivity.getMenuInflater();
    }
}
