/*
 * Input stream whose data arrives later. A subclass starts the fetch in startFetchResource, stores
 * the result in mBuffered and calls notifyFetchFinish. Until then, the array reads block on the
 * latch.
 */
package com.xiaomi.appuniverse.common.webview;

import com.xiaomi.appuniverse.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public abstract class WebResourceInputStream extends InputStream {

    private static final String TAG = "WebResourceInputStream";

    /**
     * Volatile so that a stream set by the fetching thread is seen by reader threads.
     */
    protected volatile InputStream mBuffered;

    /**
     * Counts down only once. After that no read waits, even when the fetch left mBuffered null.
     */
    protected CountDownLatch mLatch = new CountDownLatch(1);

    @Override
    public void close() throws IOException {
        super.close();
        if (mBuffered != null) {
            mBuffered.close();
            mBuffered = null;
        }
    }

    protected void notifyFetchFinish() {
        mLatch.countDown();
    }

    protected abstract void startFetchResource();

    /**
     * Reads some bytes from the contents of this InputStream.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads some bytes from the contents of this InputStream.
     * 在数据就绪前会阻塞，直到获取结束
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (mBuffered == null) {
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // A null stream after the wait, for example after a failed fetch or an interrupt, reads as
        // end of stream.
        if (mBuffered == null) {
            return -1;
        }
        return mBuffered.read(buffer, byteOffset, byteCount);
    }

    @Override
    public int read() throws IOException {
        return 0;
    }
}
