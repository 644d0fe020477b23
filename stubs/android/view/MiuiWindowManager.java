// Stand-in for android.view.MiuiWindowManager (MIUI framework, absent from android-all): MIUI's window parameters; a plain device adds no extra flags to them.
package android.view;

public class MiuiWindowManager {
    public static class LayoutParams extends WindowManager.LayoutParams {
    }
}
