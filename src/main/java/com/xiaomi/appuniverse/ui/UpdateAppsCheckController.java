/*
 * Asks LocalAppController to check for updates and reports the result either to a
 * ProgressNotifiable or to a caller-supplied callback. check forces expiry only when the last
 * check is more than 60 s old. The default callback ignores results once the activity is no longer
 * active, and on success reports whether any update apps exist.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;

import com.xiaomi.appuniverse.data.ProgressNotifiable;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.CollectionUtils;

public class UpdateAppsCheckController {
    private Activity mContext;
    private static final long EXPIRED_TIME = 60000;

    private ProgressNotifiable mProgressNotifiable;

    private LocalAppController.CheckUpdateCallback mCallback = new LocalAppController.CheckUpdateCallback() {
        @Override
        public void onSuccess() {
            if(!ActivityMonitor.isActive(mContext)){
                return;
            }
            // The update apps are copied into a new list before the emptiness test, which decides
            // the hasUpdate flag.
            boolean hasUpdate = (!CollectionUtils.isEmpty(CollectionUtils.newArrayList(LocalAppController.getInstance().getUpdateApps())));
            mProgressNotifiable.stopLoading(hasUpdate,false,0);
        }

        @Override
        public void onFailed(int reason) {
            if(!ActivityMonitor.isActive(mContext)){
                return;
            }
            mProgressNotifiable.stopLoading(false,false,reason);
        }

    };

    public UpdateAppsCheckController(Activity context, ProgressNotifiable notifiable) {
        mContext = context;
        mProgressNotifiable = notifiable;
    }

    /**
     * 使用自定义的检查更新回调
     */
    public UpdateAppsCheckController(Activity context, LocalAppController.CheckUpdateCallback callback){
        // With this constructor mProgressNotifiable stays null, so check() skips startLoading and
        // results go only to the supplied callback.
        mContext = context;
        mCallback = callback;
    }


    public void check() {
        if(mProgressNotifiable != null) {
            mProgressNotifiable.startLoading(false);
        }

        // needExpired is true when more than 60000 ms have passed since the last check. For
        // example, 90 s gives true and 30 s gives false.
        boolean needExpired = System.currentTimeMillis() - LocalAppController.getInstance().getLastCheckUpdateTime() > EXPIRED_TIME;
        LocalAppController.getInstance().checkUpdate(needExpired,mCallback);
    }

}
