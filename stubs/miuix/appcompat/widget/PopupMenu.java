// Stand-in for miuix.appcompat.widget.PopupMenu (MIUI appcompat library): a menu popped up at an anchor view, on AndroidX's menu popup.
package miuix.appcompat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

@SuppressLint("RestrictedApi")
public class PopupMenu {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    private final Context mContext;
    private final View mAnchor;
    private final MenuBuilder mMenu;
    private OnMenuItemClickListener mListener;

    public PopupMenu(Context context, View anchor) {
        mContext = context;
        mAnchor = anchor;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return mListener != null && mListener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
    }

    public void inflate(int menuRes) {
        new SupportMenuInflater(mContext).inflate(menuRes, mMenu);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    /** Shows the menu below the anchor, moved by the given offsets in pixels. */
    public void show(int xOffset, int yOffset) {
        new MenuPopupHelper(mContext, mMenu, mAnchor).show(xOffset, yOffset);
    }
}
