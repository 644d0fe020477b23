// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2, not served by any registry): asks the user for
// runtime permissions through the activity's result registry and emits one Permission per name.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class RxPermissions {
    private static final AtomicInteger sRequestCount = new AtomicInteger();
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * Emits a Permission for each name, in order, then completes. Names already granted are not asked
     * for; an activity that can't ask (no result registry) reports the rest as denied.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                final List<String> toAsk = new ArrayList<>();
                for (String name : permissions) {
                    if (ContextCompat.checkSelfPermission(mActivity, name) == PackageManager.PERMISSION_GRANTED) {
                        emitter.onNext(new Permission(name, true, false));
                    } else {
                        toAsk.add(name);
                    }
                }
                if (toAsk.isEmpty()) {
                    emitter.onComplete();
                    return;
                }
                // In this stub, an activity that is not a ComponentActivity gets every name not
                // yet granted reported as denied, and the user is never asked. RxPermissions 2
                // behaves differently: its Activity constructor works with any activity and asks
                // the user through a headless fragment that it adds to that activity.
                if (!(mActivity instanceof ComponentActivity)) {
                    for (String name : toAsk) {
                        emitter.onNext(denied(name));
                    }
                    emitter.onComplete();
                    return;
                }
                final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
                launcher[0] = ((ComponentActivity) mActivity).getActivityResultRegistry().register(
                        "rxpermissions#" + sRequestCount.incrementAndGet(),
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                launcher[0].unregister();
                                for (String name : toAsk) {
                                    emitter.onNext(Boolean.TRUE.equals(result.get(name))
                                            ? new Permission(name, true, false) : denied(name));
                                }
                                emitter.onComplete();
                            }
                        });
                launcher[0].launch(toAsk.toArray(new String[0]));
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private Permission denied(String name) {
        return new Permission(name, false, ActivityCompat.shouldShowRequestPermissionRationale(mActivity, name));
    }
}
