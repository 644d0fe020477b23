// Stand-in for miuix.core.util.FileUtils (MIUI core library): copies a file or a stream into a file.
package miuix.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Copies src over dst; I/O errors are logged and give false. */
    public static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src)) {
            return copyToFile(in, dst);
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + src + " -> " + dst, e);
            return false;
        }
    }

    /** Writes the rest of the stream over dst; I/O errors are logged and give false. */
    public static boolean copyToFile(InputStream in, File dst) {
        if (dst.exists() && !dst.delete()) {
            Log.e(TAG, "copyToFile: can't replace " + dst);
            return false;
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyToFile " + dst, e);
            return false;
        }
    }
}
