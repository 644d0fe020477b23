/*
 * A preference row with a bold multi-line title, a right arrow that can be faded out, an optional
 * title text appearance, and tappable links in the summary. The settings are kept in fields and
 * applied on every bind, because the holder's views can change between binds.
 * setArrowRightVisibility calls notifyChanged to trigger a rebind.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.appuniverse.R;

public class SpannablexPreference extends Preference {

    private TextView mTitleView;
    /**
     * -1 means no appearance has been chosen, so the layout's style stays.
     */
    private int mTitleAppearance = -1;
    private View widgetFrame;
    /**
     * Any value other than VISIBLE hides the arrow through alpha 0, so it still takes up space in
     * the layout.
     */
    private int visible = View.VISIBLE;

    public SpannablexPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mTitleView = (TextView) holder.findViewById(android.R.id.title);
        mTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        mTitleView.setSingleLine(false);
        widgetFrame = holder.findViewById(R.id.arrow_right);
        if (visible != View.VISIBLE) {
            widgetFrame.setAlpha(0f);
        } else {
            widgetFrame.setAlpha(1f);
        }
        // Reapplied on each bind because mTitleView can point to a different view than the one
        // styled earlier.
        if (mTitleAppearance != -1) {
            setTitleAppearance(mTitleAppearance);
        }
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        // LinkMovementMethod lets ClickableSpans in the summary respond to taps.
        summary.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setArrowRightVisibility(int visibility) {
        visible = visibility;
        notifyChanged();
    }

    /**
     * Before the first bind it only stores the value, which onBindViewHolder applies later.
     */
    public void setTitleAppearance(int titleAppearance) {
        mTitleAppearance = titleAppearance;
        if (mTitleView != null) {
            mTitleView.setTextAppearance(getContext(), titleAppearance);
        }
    }

}
