// Stand-in for miuix.preference.PreferenceFragment (MIUI preference library): the AndroidX PreferenceFragmentCompat the settings screens build on.
package miuix.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {
}
