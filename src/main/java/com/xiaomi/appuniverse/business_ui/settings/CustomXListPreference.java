/*
 * Does the same as the framework CustomListPreference, but for the AndroidX preference library.
 * The right-hand text view is looked up again on every view-holder bind, then given the entry
 * label or the default label. A summary set through setSummery overrides the base summary when it
 * is not empty.
 */
package com.xiaomi.appuniverse.business_ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.appuniverse.R;

public class CustomXListPreference extends ListPreference {
    /**
     * Fallback text for the right-hand view when getEntry() is empty.
     */
    private CharSequence defRightValue;
    private TextView rightValueView;
    private String summery;

    public CustomXListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.miuix_preference_text);
        setWidgetLayoutResource(R.layout.miuix_preference_widget_text);
    }

    /**
     * rightValueView is null before the first bind, so setDefRightValue called earlier only stores
     * the value for that bind.
     */
    private void updateRightValueView() {
        if (this.rightValueView != null) {
            CharSequence value = getEntry();
            if (TextUtils.isEmpty(value)) {
                value = this.defRightValue;
            }
            this.rightValueView.setText(value);
        }
    }

    public void setDefRightValue(CharSequence defRightValue) {
        this.defRightValue = defRightValue;
        updateRightValueView();
    }

    /**
     * A null or empty summery returns the base summary instead.
     */
    public CharSequence getSummary() {
        return TextUtils.isEmpty(this.summery) ? super.getSummary() : this.summery;
    }

    public void setSummery(String summery) {
        this.summery = summery;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Fetched on each bind because a holder may be reused, and the field then points at the
        // views of the current holder.
        this.rightValueView = (TextView)holder.itemView.findViewById(R.id.text_right);
        this.rightValueView.setGravity(Gravity.END);
        updateRightValueView();
    }
}
