// Stand-in for the KCG download engine's core library (pp.lib.core): fire-and-forget GET requests, used to send
// control parameters to the engine's local port.
package pp.lib.core.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    private static final String TAG = "HttpHelper";
    private static final int TIMEOUT_MS = 5000;

    /** Sends the request on its own thread; the answer is read and dropped. */
    public void sendRequest(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        while (in.read(buffer) > 0) {
                            // drain
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "request failed: " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "kcg-http").start();
    }
}
