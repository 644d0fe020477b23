// Stand-in for the hybrid (quick app) host SDK's listener (com.miui.hybrid.host): gets a request's result on the
// main thread.
package com.miui.hybrid.host;

public interface AppFetchListener {
    void onResult(int requestId, MinaResult result);
}
