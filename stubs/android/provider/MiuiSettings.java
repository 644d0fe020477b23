// Stand-in for android.provider.MiuiSettings (MIUI framework, absent from android-all): MIUI's settings tables, which a plain device keeps in the platform settings.
package android.provider;

import android.content.ContentResolver;

public class MiuiSettings {
    public static class System {
        public static String getString(ContentResolver resolver, String name) {
            return Settings.System.getString(resolver, name);
        }
    }
}
