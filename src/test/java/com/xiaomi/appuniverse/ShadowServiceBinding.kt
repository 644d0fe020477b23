package com.xiaomi.appuniverse

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.util.WeakHashMap

/**
 * Binding as a device does it: a service no installed package declares is not bound (false), a
 * service of this app is created once and connected with its own binder and component name, and a
 * service of another installed package (a host app a test put on the device) connects with the
 * binder that test gave it in [hostBinders], or none.
 */
@Implements(className = "android.app.ContextImpl")
class ShadowServiceBinding : ShadowContextImpl() {

    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return false
        val component = ComponentName(info.packageName, info.name)
        val binder = if (info.packageName == app.packageName) {
            val running = services.getOrPut(app) { HashMap() }
            val service = running.getOrPut(component) {
                @Suppress("UNCHECKED_CAST")
                val type = app.classLoader.loadClass(info.name) as Class<Service>
                Robolectric.buildService(type, intent).create().get()
            }
            service.onBind(intent)
        } else {
            hostBinders[component]
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        return super.bindService(intent, conn, flags)
    }

    companion object {
        private val services = WeakHashMap<Application, MutableMap<ComponentName, Service>>()

        /** Binders of other packages' services, by component, for the hosts a test installs. */
        val hostBinders = HashMap<ComponentName, IBinder>()
    }
}
