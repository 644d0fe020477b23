// Stand-in for cn.carbs.android.expandabletextview.library.ExpandableTextView (an expandable text view library that Maven Central does not serve): a TextView that shows its text folded to two lines and unfolds or folds it on a tap.
package cn.carbs.android.expandabletextview.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExpandableTextView extends TextView {
    private static final int FOLDED_LINES = 2;

    private boolean expanded;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(FOLDED_LINES);
        setOnClickListener(v -> setExpanded(!expanded));
    }

    /**
     * Shows the text folded. viewWidth is the width the text will have (a list item binds before it
     * is laid out); a text that fits in the folded lines at that width takes no taps.
     */
    public void updateText(CharSequence text, int viewWidth) {
        setText(text);
        setExpanded(false);
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        boolean fits = text == null || available <= 0
                || getPaint().measureText(text, 0, text.length()) <= (float) available * FOLDED_LINES;
        setClickable(!fits);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        setMaxLines(expanded ? Integer.MAX_VALUE : FOLDED_LINES);
    }
}
