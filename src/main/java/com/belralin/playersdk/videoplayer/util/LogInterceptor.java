/*
 * OkHttp interceptor that logs full request and response bodies to logcat through
 * HttpLoggingInterceptor, but only when the tag is loggable at VERBOSE. Its output is split into
 * lines of at most 400 characters.
 */
package com.belralin.playersdk.videoplayer.util;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class LogInterceptor implements Interceptor {

    private final String tag;

    private final HttpLoggingInterceptor logger;

    public LogInterceptor(final String tag) {
        this.tag = tag;
        this.logger = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(final String message) {
                int i = 0;
                final int length = message.length();
                // split by line and into chunks of at most 400 characters
                while (i < length) {
                    int newline = message.indexOf('\n', i);
                    newline = ((newline != -1) ? newline : length);
                    while (true) {
                        // Worked case: a 950-character message with no newline prints as 0–400,
                        // 400–800 and 800–950, then i becomes 951 and the loop ends; with a
                        // newline at index 10, characters 0–10 print and i jumps to 11, skipping
                        // the newline.
                        final int end = Math.min(newline, i + 400);
                        Log.println(Log.VERBOSE, LogInterceptor.this.tag, message.substring(i, end));
                        if (end >= newline) {
                            i = end + 1;
                            break;
                        }
                        i = end;
                    }
                }
            }
        });
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        // The level is read again on every request, so changing the tag's log level at runtime
        // takes effect on the next call.
        logger.setLevel(Log.isLoggable(tag, Log.VERBOSE) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        return logger.intercept(chain);
    }
}
