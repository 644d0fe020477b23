// Stand-in for miuix.appcompat.internal.widget.DialogParentPanel2 (MIUI appcompat library): the vertical panel that holds a dialog's parts.
package miuix.appcompat.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DialogParentPanel2 extends LinearLayout {
    public DialogParentPanel2(Context context) {
        this(context, null);
    }

    public DialogParentPanel2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
