/*
 * Lets callers wait for WebResourceManager's first construction without blocking. Each callback is
 * called at once with true if the manager exists. Otherwise it gets false at once, then true later
 * from a background task once getManager returns.
 */
package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class WebResourceObserver {
    private static final String TAG = "WebResourceObserver";

    private static final List<ObserveResult> sObserveList = new ArrayList<>();

    public static void observe(ObserveResult r){
        if(WebResourceManager.hasInit()){
            r.call(true);
        }else {
            Log.i(TAG, "has not init");
            synchronized (sObserveList) {
                if (WebResourceManager.hasInit()) {
                    Log.i(TAG, "has init before wait");
                    r.call(true);
                }else {
                    r.call(false);

                    sObserveList.add(r);
                    // Only the first waiter starts the initialising task; later waiters join the
                    // list, which the task drains under the same lock.
                    if(sObserveList.size() == 1) {
                        Log.i(TAG, "waiting for init start");
                        ThreadUtils.runInAsyncTask(() -> {
                            WebResourceManager.getManager();

                            Log.i(TAG, "waiting for init end, listSize=" + sObserveList.size());
                            synchronized (sObserveList) {
                                for (ObserveResult runnable : sObserveList) {
                                    runnable.call(true);
                                }
                                sObserveList.clear();
                            }
                        });
                    }

                }
            }
        }

    }


    public interface ObserveResult {
        void call(boolean initObserved);
    }

}
