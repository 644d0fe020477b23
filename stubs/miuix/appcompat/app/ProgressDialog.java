// Stand-in for miuix.appcompat.app.ProgressDialog (MIUI appcompat library): an AlertDialog showing a progress bar beside its message.
package miuix.appcompat.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * This stub's bar is always indeterminate and has no setters for a progress value or maximum,
 * unlike the library's ProgressDialog.
 */
public class ProgressDialog extends AlertDialog {
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    private int mProgressStyle = STYLE_SPINNER;

    public ProgressDialog(Context context) {
        super(context);
    }

    public void setProgressStyle(int style) {
        mProgressStyle = style;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ProgressBar progressBar = mProgressStyle == STYLE_HORIZONTAL
                ? new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal)
                : new ProgressBar(getContext());
        progressBar.setId(android.R.id.progress);
        progressBar.setIndeterminate(true);
        setView(progressBar);
        super.onCreate(savedInstanceState);
    }
}
