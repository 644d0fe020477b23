// Stand-in for the KCG download engine's core library (pp.lib.core): the running application, which the
// library's static helpers read device state through.
package pp.lib.core.util;

import android.app.Application;

class AppContext {
    /** The process's application, as the platform's activity thread knows it; null before one starts. */
    static Application get() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
