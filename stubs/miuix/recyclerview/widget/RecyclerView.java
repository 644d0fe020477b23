// Stand-in for miuix.recyclerview.widget.RecyclerView (MIUI recyclerview library): an AndroidX RecyclerView whose edge spring can be turned off.
package miuix.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    private boolean mSpringEnabled = true;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.recyclerview.R.attr.recyclerViewStyle);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Without the spring the list shows no over-scroll effect at its ends. */
    public void setSpringEnabled(boolean enabled) {
        mSpringEnabled = enabled;
        setOverScrollMode(enabled ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
    }

    public boolean isSpringEnabled() {
        return mSpringEnabled;
    }
}
