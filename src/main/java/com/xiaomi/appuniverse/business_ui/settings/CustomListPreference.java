/*
 * Shows a list preference whose chosen entry label appears in a right-aligned text view, or a
 * caller-given default label when no entry is chosen. The view is captured in onCreateView and
 * refilled on each onBindView, and setDefRightValue refills it at once if it already exists. A
 * summary set through setSummery replaces the framework summary whenever it is not empty.
 */
package com.xiaomi.appuniverse.business_ui.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;

public class CustomListPreference extends ListPreference {

    /**
     * Label shown on the right when getEntry() is empty or null, for example before any value is
     * selected.
     */
    private CharSequence defRightValue;
    private String summery;
    private TextView rightValueView;
    private View rootView;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.miuix_preference_text);
    }

    /**
     * Does nothing until onCreateView has found the view; the later onBindView call fills it then.
     */
    private void updateRightValueView() {
        if (rightValueView != null) {
            CharSequence value = getEntry();
            rightValueView.setText(TextUtils.isEmpty(value) ? defRightValue : value);
        }
    }

    public void setDefRightValue(CharSequence defRightValue) {
        this.defRightValue = defRightValue;
        updateRightValueView();
    }

    /**
     * A null or empty summery falls back to the summary kept by the base ListPreference.
     */
    public CharSequence getSummary() {
        return TextUtils.isEmpty(summery) ? super.getSummary() : summery;
    }

    public void setSummery(String summery) {
        this.summery = summery;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        updateRightValueView();
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        // The layout set in the constructor must contain a TextView with id text_right, since its
        // gravity is set right away.
        rightValueView = (TextView)rootView.findViewById(R.id.text_right);
        rightValueView.setGravity(Gravity.END);
        return rootView;
    }
}
