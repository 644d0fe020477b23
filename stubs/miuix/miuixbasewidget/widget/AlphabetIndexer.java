// Stand-in for miuix.miuixbasewidget.widget.AlphabetIndexer (MIUI base widget library): a column of section letters that scrolls a list to the touched section.
package miuix.miuixbasewidget.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class AlphabetIndexer extends LinearLayout {
    /** The list the indexer moves. */
    public interface IndexerTarget {
        void stopScroll();

        int getFirstVisibleItemPosition();

        int getListHeaderCount();

        int getItemCount();

        void scrollToPosition(int position);
    }

    private static final int COLOR_NORMAL = Color.GRAY;
    private static final int COLOR_CURRENT = Color.BLUE;

    private SectionIndexer mSectionIndexer;
    private IndexerTarget mTarget;
    private int mCurrentSection = -1;

    public AlphabetIndexer(Context context) {
        this(context, null);
    }

    public AlphabetIndexer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        mSectionIndexer = sectionIndexer;
        removeAllViews();
        Object[] sections = sectionIndexer == null ? null : sectionIndexer.getSections();
        if (sections == null) {
            return;
        }
        for (Object section : sections) {
            TextView letter = new TextView(getContext());
            letter.setText(String.valueOf(section));
            letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            letter.setGravity(Gravity.CENTER);
            letter.setTextColor(COLOR_NORMAL);
            addView(letter, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));
        }
        mCurrentSection = -1;
        updateCurrentSection();
    }

    public void attachIndexerTarget(IndexerTarget target) {
        mTarget = target;
        updateCurrentSection();
    }

    /** Follows the list's scroll state; a new drag stops nothing here. */
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            updateCurrentSection();
        }
    }

    public void onScrolled(int dx, int dy) {
        updateCurrentSection();
    }

    private void updateCurrentSection() {
        if (mSectionIndexer == null || mTarget == null) {
            return;
        }
        int position = mTarget.getFirstVisibleItemPosition() - mTarget.getListHeaderCount();
        highlight(mSectionIndexer.getSectionForPosition(Math.max(position, 0)));
    }

    private void highlight(int section) {
        if (section == mCurrentSection) {
            return;
        }
        mCurrentSection = section;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == section ? COLOR_CURRENT : COLOR_NORMAL);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSectionIndexer == null || mTarget == null || getChildCount() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int section = (int) (event.getY() / getHeight() * getChildCount());
                section = Math.max(0, Math.min(getChildCount() - 1, section));
                mTarget.stopScroll();
                mTarget.scrollToPosition(mSectionIndexer.getPositionForSection(section));
                highlight(section);
                return true;
            default:
                return true;
        }
    }
}
