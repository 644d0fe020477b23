/*
 * Pings a download host and then an API host with the system ping command. Each raw output is
 * stored in the payload under its host name, and the task fails if either host produced no output.
 */
package com.xiaomi.appuniverse.business_ui.feedback.diagnose;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.DiagnoseTask;
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.PrefUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CdnIpTask extends DiagnoseTask {
    private static final String KEY = "CdnIp";

    public CdnIpTask() {
        super(KEY, R.string.diagnostics_cdn_ip);
    }

    private boolean getCdnIp(String hostName) throws Exception {
        long start = System.currentTimeMillis();
        // With -c 2, ping stops after two echo requests, so readLine reaches end of stream and the
        // loop ends.
        Process process = Runtime.getRuntime().exec("ping -c 2 " + hostName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are joined without separators.
            sb.append(line);
        }
        String pingInfo = sb.toString();
        payload().put(hostName, pingInfo);
        // Both calls write the same "timeCost" key, so only the last host's time remains.
        payload().put("timeCost", System.currentTimeMillis() - start);
        IOUtils.closeQuietly(reader);
        return !pingInfo.isEmpty();
    }

    @Override
    protected IDiagnosticTask.TaskStatus diagnose() throws Exception {
        // The && short-circuits, so if the first host gives no output the API host is never
        // pinged. The first host comes from the last_hijacked_host preference, with a default name
        // as fallback.
        boolean ok = getCdnIp(PrefUtils.getString("last_hijacked_host", "download.example"))
                && getCdnIp("api.example");
        return ok ? IDiagnosticTask.TaskStatus.SUCCESS : IDiagnosticTask.TaskStatus.FAILED;
    }
}
