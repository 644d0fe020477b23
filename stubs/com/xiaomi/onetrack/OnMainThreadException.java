// Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack): a call that may not run on the main thread did.
package com.xiaomi.onetrack;

public class OnMainThreadException extends Exception {
    public OnMainThreadException() {
        super("called on the main thread");
    }
}
