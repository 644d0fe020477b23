// Stand-in for miuix.preference.TextPreference (MIUI preference library): a preference row with a short text at its end.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class TextPreference extends Preference {
    private String mText;

    public TextPreference(Context context) {
        super(context);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setText(String text) {
        if (text == null ? mText != null : !text.equals(mText)) {
            mText = text;
            notifyChanged();
        }
    }

    public String getText() {
        return mText;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (!(frame instanceof ViewGroup)) {
            return;
        }
        ViewGroup widgetFrame = (ViewGroup) frame;
        TextView textView = widgetFrame.findViewById(android.R.id.text1);
        if (textView == null) {
            textView = new TextView(getContext());
            textView.setId(android.R.id.text1);
            widgetFrame.addView(textView);
        }
        textView.setText(mText);
        widgetFrame.setVisibility(mText == null ? View.GONE : View.VISIBLE);
    }
}
