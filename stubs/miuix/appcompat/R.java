// Stand-in for miuix.appcompat.R (MIUI appcompat library's resource ids): the ids the app's code reads from it.
package miuix.appcompat;

public final class R {
    public static final class id {
        /** A layout marks the progress bar of a MIUI list row with @android:id/progress. */
        public static final int progressBar = android.R.id.progress;
    }
}
