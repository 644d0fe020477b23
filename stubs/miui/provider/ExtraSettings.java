// Stand-in for miui.provider.ExtraSettings (MIUI framework): MIUI's extra secure settings, which a plain device
// keeps in the platform's secure settings table.
package miui.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public class ExtraSettings {
    public static class Secure {
        public static boolean getBoolean(ContentResolver resolver, String name, boolean defValue) {
            return Settings.Secure.getInt(resolver, name, defValue ? 1 : 0) != 0;
        }

        public static int getInt(ContentResolver resolver, String name, int defValue) {
            return Settings.Secure.getInt(resolver, name, defValue);
        }

        public static long getLong(ContentResolver resolver, String name, long defValue) {
            return Settings.Secure.getLong(resolver, name, defValue);
        }

        /** defValue when the setting is unset. */
        public static String getString(ContentResolver resolver, String name, String defValue) {
            String value = Settings.Secure.getString(resolver, name);
            return value != null ? value : defValue;
        }

        public static boolean putInt(ContentResolver resolver, String name, int value) {
            return Settings.Secure.putInt(resolver, name, value);
        }

        public static boolean putLong(ContentResolver resolver, String name, long value) {
            return Settings.Secure.putLong(resolver, name, value);
        }
    }
}
