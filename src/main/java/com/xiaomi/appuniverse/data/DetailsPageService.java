/*
 * Exposes a bound IDetailsPageManager binder whose openDetailsPage call turns a URI string from
 * the caller's bundle into a JoinActivity launch, passing the caller's package along.
 */
package com.xiaomi.appuniverse.data;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.IDetailsPageManager;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.util.MarketUtils;

public class DetailsPageService extends Service {
    private static final String TAG = "DetailsPageService";

    private static final String EXTRA_KEY_DATA = "data";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh stub instance.
        return new DetailsPageServiceImpl();
    }

    private class DetailsPageServiceImpl extends IDetailsPageManager.Stub {
        @Override
        public boolean openDetailsPage(final Bundle extra) throws RemoteException {
            if (extra == null) {
                return false;
            }
            // A missing data string, or any other RuntimeException from parsing or launching, is
            // returned to the caller as false rather than thrown across the binder.
            try {
                String data = extra.getString(EXTRA_KEY_DATA);
                Intent intent = new Intent(getApplicationContext(), JoinActivity.class);
                intent.setData(Uri.parse(data));
                // The new-task flag is needed because the activity starts from a non-activity
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseActivity.transferCallingPackage(intent, this.hashCode(), MarketUtils.getCallerPackageName());
                MarketUtils.startActivityWithAnim(AppGlobals.getContext(), intent, R.anim.appear, R.anim.disappear);
            return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}
