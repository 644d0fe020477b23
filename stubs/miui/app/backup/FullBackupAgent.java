// Stand-in for miui.app.backup.FullBackupAgent (MIUI framework): a platform BackupAgent that stores one versioned stream written by onFullBackup and reads it back through the restore hooks.
package miui.app.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FullBackupAgent extends BackupAgent {
    private static final String ENTITY_KEY = "full_backup";
    private static final int FEATURE_DEFAULT = 0;

    /** The version stored with a backup of this feature. */
    protected int getVersion(int feature) {
        return 0;
    }

    protected abstract int onFullBackup(ParcelFileDescriptor data, int featureId) throws IOException;

    protected int onAttachRestore(BackupMeta meta, ParcelFileDescriptor data, String cacheDir) throws IOException {
        return 0;
    }

    protected abstract int onDataRestore(BackupMeta meta, ParcelFileDescriptor data) throws IOException;

    protected int onRestoreEnd(BackupMeta meta) throws IOException {
        return 0;
    }

    private File tempFile() throws IOException {
        return File.createTempFile("full_backup", ".data", getCacheDir());
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        File file = tempFile();
        try {
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                onFullBackup(pfd, FEATURE_DEFAULT);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(getVersion(FEATURE_DEFAULT));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
            }
            out.flush();
            byte[] payload = bytes.toByteArray();
            data.writeEntityHeader(ENTITY_KEY, payload.length);
            data.writeEntityData(payload, payload.length);
        } finally {
            file.delete();
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        while (data.readNextHeader()) {
            if (!ENTITY_KEY.equals(data.getKey())) {
                data.skipEntityData();
                continue;
            }
            byte[] payload = new byte[data.getDataSize()];
            data.readEntityData(payload, 0, payload.length);
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            BackupMeta meta = new BackupMeta(in.readInt());
            File file = tempFile();
            try {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                    }
                }
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    onAttachRestore(meta, pfd, getCacheDir().getAbsolutePath());
                }
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    onDataRestore(meta, pfd);
                }
                onRestoreEnd(meta);
            } finally {
                file.delete();
            }
        }
    }
}
