/*
 * Answers device-state questions (network connection state, charging, power-save mode, screen off)
 * through static methods that delegate to one SystemInfoInterface. Normally that is the
 * SystemInfoImpl singleton, which reads the monitors and system settings directly. When
 * MarketUtils.DEBUG_MOCK_SYS_INFO is set, calls go through a reflective proxy instead, built on
 * first use and cached in sProxy. The proxy reads each method's @PrefName key and hands the key,
 * the real value and the return type to PrefUtils with the DEBUG pref file.
 */
package com.xiaomi.appuniverse.data;

import android.provider.Settings;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.receiver.BatteryMonitor;
import com.xiaomi.appuniverse.receiver.NetworkMonitor;
import com.xiaomi.appuniverse.receiver.ScreenReceiver;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SystemInfoManager {
    public static final String PREF_KEY_CHARGING = "charging";
    public static final String PREF_KEY_CONNECTED_STATE = "connected_state";
    public static final String PREF_KEY_POWER_SAVE_MODE = "power_save_mode";
    public static final String PREF_KEY_SCREEN_OFF = "screen_off";
    /**
     * Created lazily by get() only in debug-mock mode, and stays null otherwise.
     */
    private static SystemInfoInterface sProxy;
    private static final SystemInfoInterface sInstance = new SystemInfoImpl();

    interface SystemInfoInterface {
        int getConnectedState();

        boolean isCharging();

        boolean isPowerSaveMode();

        boolean isScreenOff();
    }

    /**
     * RUNTIME retention is required so the proxy can read the key back with getAnnotation; with a
     * shorter retention every call would skip the preference lookup.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface PrefName {
        String value() default "";
    }

    private static class SystemInfoImpl implements SystemInfoInterface {
        private SystemInfoImpl() {
        }

        @PrefName(SystemInfoManager.PREF_KEY_CONNECTED_STATE)
        public int getConnectedState() {
            return NetworkMonitor.get().getConnectedState();
        }

        @PrefName(SystemInfoManager.PREF_KEY_CHARGING)
        public boolean isCharging() {
            return BatteryMonitor.isCharging();
        }

        @PrefName(SystemInfoManager.PREF_KEY_POWER_SAVE_MODE)
        public boolean isPowerSaveMode() {
            // Reads the system int POWER_SAVE_MODE_OPEN with a default of 0, so a missing setting
            // counts as off and only the value 1 counts as on.
            return Settings.System.getInt(AppGlobals.getContext().getContentResolver(), "POWER_SAVE_MODE_OPEN", 0) == 1;
        }

        @PrefName(SystemInfoManager.PREF_KEY_SCREEN_OFF)
        public boolean isScreenOff() {
            return ScreenReceiver.getInstance().isScreenOff();
        }
    }

    // Methods annotated with @PrefName can have their real value overridden by a debug preference.
    public static SystemInfoInterface createProxy(final SystemInfoInterface systemInfoInterface) {
        return (SystemInfoInterface) Proxy.newProxyInstance(SystemInfoInterface.class.getClassLoader(), new Class[]{SystemInfoInterface.class}, new InvocationHandler() {
            private PrefUtils.PrefFile prefFile = PrefUtils.PrefFile.DEBUG;

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Trace.beginSection("SystemInfoInterface.invoke");
                try {
                    // The annotation sits on the implementation's methods, not the interface's, so
                    // the matching method is looked up on the wrapped object's class by name and
                    // parameter types.
                    PrefName prefName = (PrefName) systemInfoInterface.getClass().getMethod(method.getName(), method.getParameterTypes()).getAnnotation(PrefName.class);
                    if (prefName == null) {
                        return method.invoke(systemInfoInterface, args);
                    }
                    Class returnType = method.getReturnType();
                    // The real method still runs first, and its result goes to PrefUtils together
                    // with the key and the return type.
                    return PrefUtils.get(prefName.value(), method.invoke(systemInfoInterface, args), returnType, this.prefFile);
                } finally {
                    Trace.endSection();
                }
            }
        });
    }

    private static SystemInfoInterface get() {
        return MarketUtils.DEBUG_MOCK_SYS_INFO ? sProxy == null ? (sProxy = createProxy(sInstance)) : sProxy : sInstance;
    }

    public static int getConnectedState() {
        // Without network consent neither the monitor nor the proxy is asked, and the state
        // reported is 0.
        if (UserAgreement.allowConnectNetwork()) {
            return get().getConnectedState();
        }
        return 0;
    }

    public static boolean isCharging() {
        return get().isCharging();
    }

    public static boolean isPowerSaveAndDischarging() {
        // True only when power-save is on and the device is not charging; isCharging is not called
        // when power-save is off.
        return isPowerSavedMode() && !isCharging();
    }

    public static boolean isPowerSavedMode() {
        return get().isPowerSaveMode();
    }

    public static boolean isScreenOff() {
        return get().isScreenOff();
    }
}
