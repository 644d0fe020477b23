// Stand-in for miui.app.backup.BackupMeta (MIUI framework): what a backup says about itself, here the version it was written with.
package miui.app.backup;

public class BackupMeta {
    private final int mVersion;

    public BackupMeta(int version) {
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }
}
