/*
 * Performs no measurement of its own. It succeeds only when DgTaskManager's shared downloadSpeed
 * string, which ApiResponseTask sets, is non-empty, and fails otherwise.
 */
package com.xiaomi.appuniverse.business_ui.feedback.diagnose;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.DgTaskManager;
import com.xiaomi.appuniverse.business_ui.feedback.DiagnoseTask;
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask;
import com.xiaomi.appuniverse.util.TextUtils;

public class DownloadSpeedTask extends DiagnoseTask {
    private static final String KEY = "DownloadSpeed";

    public DownloadSpeedTask() {
        super(KEY, R.string.diagnostics_test_download);
    }

    @Override
    protected IDiagnosticTask.TaskStatus diagnose() {
        return TextUtils.isEmpty(DgTaskManager.getInstance().downloadSpeed) ? IDiagnosticTask.TaskStatus.FAILED : IDiagnosticTask.TaskStatus.SUCCESS;
    }
}
