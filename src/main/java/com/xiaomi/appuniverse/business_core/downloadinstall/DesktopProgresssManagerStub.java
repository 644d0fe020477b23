/*
 * A DesktopProgressManager that does nothing: every method except findOrCreate has an empty body,
 * so nothing is cached, written or broadcast.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.model.DesktopProgressAppInfo;

public class DesktopProgresssManagerStub extends DesktopProgressManager{

    private DesktopProgressAppInfo mStubDesktopProgressInfo;

    @Override
    public DesktopProgressAppInfo findOrCreate(String appId) {
        // The first appId wins, and later calls with any other id get that same single object
        // back.
        if(mStubDesktopProgressInfo == null){
            mStubDesktopProgressInfo = new DesktopProgressAppInfo(appId);
        }
        return mStubDesktopProgressInfo;
    }

    @Override
    public void notifyChange(DesktopProgressAppInfo appInfo) {

    }

    @Override
    public void queryDownloadProgress(String[] packaeNames, long checkCode) {

    }

    @Override
    public void remove(String appId) {

    }

    @Override
    public void removeByPkgName(String pkgName) {

    }

    @Override
    public void sendDownloadProgressBroadCast(DesktopProgressAppInfo info) {

    }

    @Override
    public void startDesktopProgress(DownloadInstallInfo refInfo) {

    }

    @Override
    public void updateDesktopProgress(DownloadInstallInfo refInfo) {

    }
}
