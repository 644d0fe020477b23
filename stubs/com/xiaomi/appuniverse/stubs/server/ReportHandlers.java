/*
 * Stand-in part: the reports the app sends the stand-in for the store's server (see StoreServer):
 * the network diagnostics' report, kept as network_diagnostics.log in the upload folder (see
 * BackgroundHandlers), and the download and install results and app activations, which are taken
 * and not kept.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class ReportHandlers {

    void register(StoreServer server) {
        // DgTaskManager.onPostExecute: newBuilder(Constants.NETWORK_DIAGNOSTICS_REPORT_URL), POST networkInfo
        server.route("diagnostics/report", this::diagnostics);
        // DownloadInstallResultItem.uploadToServer: newBuilder(Constants.DOWNLOAD_INSTALL_RESULT_UPLOAD_URL)
        // .newLoginConnection(), POST; the app reads the status only
        server.route("installresult/upload", request -> Json.object());
        // AppActiveStatService.uploadData: newBuilder(Constants.APP_ACTIVE_UPLOAD_URL).newRSAConnection(),
        // POST log; the app reads the status only
        server.route("active/upload", request -> CallerHandlers.encrypted(Json.object()));
    }

    /** Keeps the report's "networkInfo" (the JSON of each diagnosis step) as the app keeps its own copy. */
    private Object diagnostics(StoreServer.Request request) throws IOException {
        BackgroundHandlers.keep("network_diagnostics.log", request.param("networkInfo").getBytes(StandardCharsets.UTF_8));
        return Json.object();
    }
}
