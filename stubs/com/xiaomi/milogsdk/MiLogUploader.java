// Stand-in for the log upload SDK (com.xiaomi.milogsdk): would upload the named log files on request from the
// vendor's servers. There is no such server here, so nothing is uploaded; the files stay where they are.
package com.xiaomi.milogsdk;

import android.content.Context;

import java.util.List;

public class MiLogUploader {
    public static void init(Context context, List<String> logFiles) {
    }
}
