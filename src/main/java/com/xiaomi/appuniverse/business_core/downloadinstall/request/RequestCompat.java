/*
 * Carries one download request, which is a system DownloadManager.Request, a SuperRequest or a
 * KcgRequest, together with its target file path, so either builder can hand one type to the
 * enqueue step.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.request;

import android.app.DownloadManager;

import com.xiaomi.appuniverse.business_core.downloadinstall.kcg.KcgRequest;
import com.xiaomi.downloader.SuperRequest;

public class RequestCompat {
    private DownloadManager.Request miuiRequest;
    private String downloadPath;
    private SuperRequest selfRequest;
    private KcgRequest kcgRequest;

    /**
     * Each constructor sets one request field plus the path and leaves the other request fields
     * null, so callers must use the getter that matches the kind they built.
     */
    public RequestCompat(DownloadManager.Request miuiRequest, String downloadPath) {
        this.miuiRequest = miuiRequest;
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return this.downloadPath;
    }

    public DownloadManager.Request getMiuiRequest() {
        return this.miuiRequest;
    }

    public SuperRequest getSelfRequest() {
        return this.selfRequest;
    }

    public RequestCompat(SuperRequest selfRequest, String downloadPath) {
        this.selfRequest = selfRequest;
        this.downloadPath = downloadPath;
    }

    public RequestCompat(KcgRequest kcgRequest, String downloadPath) {
        this.kcgRequest = kcgRequest;
        this.downloadPath = downloadPath;
    }
}
