// Stand-in for miuix.popupwidget.widget.GuidePopupWindow (MIUI popup widget library): a small popup with a guide text, shown next to a view.
package miuix.popupwidget.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class GuidePopupWindow extends PopupWindow {
    private final TextView mGuideText;

    public GuidePopupWindow(Context context) {
        super(context);
        mGuideText = new TextView(context);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics()));
        mGuideText.setPadding(padding, padding, padding, padding);
        mGuideText.setTextColor(Color.WHITE);
        setContentView(mGuideText);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** How the guide text sits in the popup, as a Gravity value. */
    public void setGravity(int gravity) {
        mGuideText.setGravity(gravity);
    }

    public void setGuideText(int resId) {
        mGuideText.setText(resId);
    }

    /** Shows the popup below the anchor, moved by the offsets; with autoDismiss it goes after a few seconds. */
    public void show(View anchor, int xOffset, int yOffset, boolean autoDismiss) {
        showAsDropDown(anchor, xOffset, yOffset, Gravity.START);
        if (autoDismiss) {
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }, 5000);
        }
    }
}
