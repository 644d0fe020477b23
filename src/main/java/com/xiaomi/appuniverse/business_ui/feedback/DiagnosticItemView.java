/*
 * Draws one diagnostic task as a list row: a numbered title and exactly one of a text status, an
 * icon or a progress bar. Binding stores the task and registers the view as the task's callback,
 * so later status changes redraw the same row through onTaskStatusUpdate.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.business_ui.feedback.diagnose.DownloadSpeedTask;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.youth.banner.R;

public class DiagnosticItemView extends RelativeLayout implements IDiagnosticTask.Callback, IItemView {
    private ImageView icon;
    private TextView status;
    private IDiagnosticTask task;
    private TextView title;

    public DiagnosticItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * setIcon, showProgressBar and setText each show one of the three indicators and hide the
     * other two.
     */
    private void setIcon(int iconRes) {
        status.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
        findViewById(miuix.appcompat.R.id.progressBar).setVisibility(View.GONE);
        icon.setImageResource(iconRes);
    }

    private void setText(int textRes) {
        setText(getResources().getString(textRes));
    }

    private void showProgressBar() {
        status.setVisibility(View.GONE);
        icon.setVisibility(GONE);
        findViewById(miuix.appcompat.R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindItem(IItemModel model, int position) {
        task = (IDiagnosticTask) model;
        // Numbering starts at one: position 0 gives "1. " followed by the task's title string.
        title.setText((position + 1) + ". " + getContext().getString(task.titleId()));
        // A task keeps only one callback, so this bind takes over the task's updates from any view
        // bound to it before.
        task.setTaskCallback(this);
        onTaskStatusUpdate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once after inflation; onBindItem and the display helpers depend
        // on these fields being set.
        title = findViewById(R.id.title);
        status = findViewById(com.xiaomi.appuniverse.R.id.status);
        icon = findViewById(com.xiaomi.appuniverse.R.id.icon);
    }

    @Override
    public void onTaskStatusUpdate() {
        IDiagnosticTask.TaskStatus taskStatus = task.status();
        switch (taskStatus) {
            case READY:
                setText(com.xiaomi.appuniverse.R.string.feedback_waiting);
                return;
            case RUNNING:
                showProgressBar();
                return;
            case SUCCESS:
                // A successful download speed task shows the manager's downloadSpeed text instead
                // of the check icon.
                if (task instanceof DownloadSpeedTask) {
                    setText(DgTaskManager.getInstance().downloadSpeed);
                    return;
                } else {
                    setIcon(com.xiaomi.appuniverse.R.drawable.diagnose_check);
                    return;
                }
            case FAILED:
                setIcon(com.xiaomi.appuniverse.R.drawable.diagnose_failed);
                return;
            case SKIPPED:
                setText(com.xiaomi.appuniverse.R.string.feedback_skipped);
                return;
            // CANCELED lands here and leaves the row's previous indicator unchanged.
            default:
                return;
        }
    }

    private void setText(String text) {
        status.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        status.setText(text);
        findViewById(miuix.appcompat.R.id.progressBar).setVisibility(View.GONE);
    }
}
