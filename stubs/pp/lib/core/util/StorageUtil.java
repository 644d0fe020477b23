// Stand-in for the KCG download engine's core library (pp.lib.core): free space of the app's storage, in bytes.
package pp.lib.core.util;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    public static long getInternalStorageSize(Context context) {
        return availableBytes(context.getFilesDir());
    }

    /** 0 when there is no external storage. */
    public static long getExternalStorageSize(Context context) {
        return availableBytes(context.getExternalFilesDir(null));
    }

    private static long availableBytes(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        return new StatFs(dir.getPath()).getAvailableBytes();
    }
}
