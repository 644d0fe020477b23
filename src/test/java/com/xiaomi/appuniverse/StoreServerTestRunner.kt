package com.xiaomi.appuniverse

import com.xiaomi.appuniverse.stubs.server.StoreServer
import org.robolectric.RobolectricTestRunner
import java.security.Permission

/**
 * Robolectric with the store stand-in server running on 127.0.0.1. It starts before Robolectric
 * creates the app, so util.Constants reads the server's address from its system property.
 * The host refuses to delete /dev/null, as a phone does for the app's user: the network
 * diagnostics download into it, and a failed download deletes its target.
 */
class StoreServerTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StoreServer.start()
        if (System.getSecurityManager() == null) System.setSecurityManager(DevNullGuard())
    }

    private class DevNullGuard : SecurityManager() {
        override fun checkDelete(file: String) {
            if (java.io.File(file).absolutePath == "/dev/null") throw SecurityException("/dev/null stays")
        }

        override fun checkPermission(perm: Permission) {}

        override fun checkPermission(perm: Permission, context: Any?) {}
    }
}
