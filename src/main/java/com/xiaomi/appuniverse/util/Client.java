/*
 * Collects device, display, system-property, identifier and install-time facts for the rest of the
 * app, and caches each value so repeated reads are cheap. Most getters route through
 * PrefInfoFetcher. Each fetcher is registered once in the static initializer under a key. A lookup
 * checks an in-memory map, then a persisted preference named "client_" plus the key, and only then
 * computes the value live. Other getters keep their own lazily filled static fields, or read Build
 * and system services directly. A few helpers call hidden status-bar methods by reflection.
 * Install, active and new-user state is kept in preferences, partly in the H5_STORAGE file.
 */
package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MiuiSettings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager;
import com.xiaomi.appuniverse.common.child.ChildUtils;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;
import com.xiaomi.appuniverse.common.compat.TelephonyManagerCompat;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.PrefUtils.PrefFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import miuix.core.util.SystemProperties;

@SuppressWarnings("deprecation")
public class Client {
    private static final String TAG = "Client";

    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000. isNewUser compares the
     * time since activation against it.
     */
    public static final long NEW_USER_TIME = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Lower bound used by getInstallTime. A stored install time below it is discarded once the
     * clock has passed it.
     */
    public static final long MIN_LEGAL_TIME = 1483200000000L;
    /*
     * MIUI版本,分类
     * 0:稳定版
     * 1:开发版
     * 2：内测版
     */
    public static int BUILD_TYPE_STABLE = 0; //正式版
    /**
     * These build-type codes are public, static and not final, so getMiuiBuildType compares
     * against whatever value they hold at call time.
     */
    public static int BUILD_TYPE_DEV = 1; //开发版
    public static int BUILD_TYPE_ALPHA = 2; //内测版
    public static int BUILD_TYPE_UNDEFINED = -1; //未定义

    private static final String MARKET_PACKAGE_NAME = "com.xiaomi.market";


    /**
     * Key suffixes for PrefInfoFetcher. Each is both the in-memory cache key and, prefixed with
     * CLIENT_PREF_PREFIX, the persisted preference key. Changing one orphans the values already
     * stored under the old name.
     */
    private static final String CLIENT_PREF_KEY_RESOLUTION = "resolution";
    private static final String CLIENT_PREF_KEY_DENSITY_DPI = "density_dpi";
    private static final String CLIENT_PREF_KEY_WIDTH_PIXELS = "width_pixelsV2";
    private static final String CLIENT_PREF_KEY_HEIGHT_PIXELS = "heigh_pixels";
    private static final String CLIENT_PREF_KEY_DENSITY = "density";
    private static final String CLIENT_PREF_KEY_XDPI = "xdpi";
    private static final String CLIENT_PREF_KEY_YDPI = "ydpi";
    private static final String CLIENT_PREF_KEY_CHANNEL = "channel";
    private static final String CLIENT_PREF_RO_CARRIER = "ro_carrier";
    private static final String CLIENT_PREF_CPU_ARCH = "cpu_arch";
    private static final String CLIENT_PREF_GL_EXTENSION = "glExtensions";
    private static final String CLIENT_PREF_KEY_XMS_CLIENT_ID = "xms_client_id";
    private static final String CLIENT_PREF_IS_NOTCH = "is_notch";
    private static final String CLIENT_PREF_INSTANCE_ID = "instance_id";
    private static final String CLIENT_PREF_ONE_TRACK_INSTANCE_ID = "one_track_instance_id";
    private static final String CLIENT_PREF_OAID = "oa_id";
    private static final String CLIENT_PREF_ANDROID_ID = "android_id";
    private static final String CLIENT_PREF_GMS_CORE = "GMSCore";
    private static final String CLIENT_PREF_ALL_VERSION_DEVICE_ID = "all_version_device_id";
    private static final String CLIENT_PREF_TMPFS_SUPPORT = "tmpfsSupport";
    private static final String CLIENT_PREF_RESTRICT_IMEI = "restrictImei";
    private static final String CLIENT_PREF_MEMORY_RAM = "ram";
    private static final String CLIENT_PREF_MEMORY_ROM = "rom";
    private static final String CLIENT_PREF_DEVICE_LEVEL = "device_level";

    private static final String CLIENT_PREF_DEXOPT_DM_ENABLE = "dexopt_dm_enable";
    private static final String CLIENT_PREF_BASELINE_ENABLE = "baseline_enable";

    // 检查端上是否打开云端验证配置
    private static final String CLIENT_PREF_SUPPORT_CLOUD_VERIFY = "support_cloud_verify";

    private static final String CLIENT_PREF_PREFIX = "client_";
    /**
     * Registry from key to fetcher. It is filled only by the static block below, which runs after
     * this initializer because it comes later in the class. Every read then happens after class
     * initialization.
     */
    private static Map<String, PrefInfoFetcher> sPrefInfoFetchers = CollectionUtils.newHashMap();

    /**
     * Base for a lazily computed, persisted device fact. A subclass supplies only doFetch.
     * Caching, persistence and the empty-result rules live in fetch.
     */
    private abstract static class PrefInfoFetcher {
        private String key;

        /**
         * In-memory layer shared by all fetchers across threads. refreshOaid also writes to it
         * directly to replace the cached OAID.
         */
        private static Map<String, String> sCache = CollectionUtils.newConconrrentHashMap();

        public PrefInfoFetcher(String key) {
            this.key = key;
        }

        /**
         * Computes the value live. It may return null or an empty string, and both count as "no
         * value" for caching purposes.
         */
        abstract String doFetch();

        /**
         * Synchronized per fetcher instance, so one key is never computed twice at once, while
         * different keys can load in parallel. An empty result is cached in memory and persisted,
         * but the isEmpty checks treat it as missing. Such a key therefore re-runs doFetch on
         * every call. A null result is stored only in memory, as "", and is never persisted.
         */
        private synchronized String fetch() {
            String ret = sCache.get(key);

            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }

            // The persisted copy survives process restarts, so for example the display metrics are
            // read from the window service only once per install unless the preference is cleared.
            String prefKey = CLIENT_PREF_PREFIX + key;
            ret = PrefUtils.getString(prefKey, null);

            if (TextUtils.isEmpty(ret)) {
                String tmp = doFetch();
                // For a non-null String this yields the same text.
                ret = tmp != null ? String.valueOf(tmp) : null;
                if (ret != null) {
                    PrefUtils.setString(prefKey, ret);
                } else {
                    ret = "";
                }
            }

            // Reached by both the persisted path and the live path. From here on, non-empty values
            // are served from memory without touching preferences.
            sCache.put(key, ret);

            return ret;
        }

        public static String fetchPrefInfo(String key) {
            PrefInfoFetcher fetcher = sPrefInfoFetchers.get(key);
            // An unregistered key yields "" rather than null, so callers can parse or compare
            // without a null check.
            return fetcher != null ? fetcher.fetch() : "";
        }

        public static void register(PrefInfoFetcher fetcher) {
            // A second registration under the same key replaces the first.
            sPrefInfoFetchers.put(fetcher.key, fetcher);
        }
    }

    static {
        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_RESOLUTION) {
            @Override
            public String doFetch() {
                // Reports the smaller side first whatever the orientation. Width 2400 with height
                // 1080 and width 1080 with height 2400 both give "1080*2400".
                DisplayMetrics d = getDisplayMatrics();
                return d.heightPixels >= d.widthPixels ?
                        (d.widthPixels + "*" + d.heightPixels) :
                        (d.heightPixels + "*" + d.widthPixels);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_DENSITY_DPI) {
            @Override
            public String doFetch() {
                return String.valueOf(getDisplayMatrics().densityDpi);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_WIDTH_PIXELS) {
            @Override
            String doFetch() {
                return String.valueOf(getDisplayMatrics().widthPixels);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_HEIGHT_PIXELS) {
            @Override
            String doFetch() {
                return String.valueOf(getDisplayMatrics().heightPixels);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_DENSITY) {
            @Override
            public String doFetch() {
                return String.valueOf(getDisplayMatrics().density);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_XDPI) {
            @Override
            public String doFetch() {
                return String.valueOf(getDisplayMatrics().xdpi);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_YDPI) {
            @Override
            public String doFetch() {
                return String.valueOf(getDisplayMatrics().ydpi);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_CHANNEL) {
            @Override
            public String doFetch() {
                return SystemProperties.get("persist.sys.miui.cid");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_RO_CARRIER) {
            @Override
            public String doFetch() {
                return SystemProperties.get("ro.carrier.name", "unknown");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_GL_EXTENSION) {
            @Override
            public String doFetch() {
                // Probes each GLES client version from 1 up to the integer part of the device's
                // version. For "3.2" this gives gles = 3, so contexts for versions 1, 2 and 3 are
                // queried. Only tokens containing "texture" or "compression" are kept. The HashSet
                // removes tokens repeated across versions, so the joined order is unspecified.
                String extensionStr = getGlesVersion();
                Set<String> extensionSet = new HashSet<String>();
                int gles = (int) Double.valueOf(extensionStr).doubleValue();
                for (int gl = 1; gl <= gles; gl++) {
                    extensionStr = Client.getGLExtensions(gl);
                    if (!TextUtils.isEmpty(extensionStr)) {
                        String[] extensions = TextUtils.split(extensionStr, " ");
                        for (String extension : extensions) {
                            if (!TextUtils.isEmpty(extension)
                                    && (extension.contains("texture") || extension
                                    .contains("compression"))) {
                                extensionSet.add(extension);
                            }
                        }
                    }
                }
                extensionStr = TextUtils.join(",", extensionSet);
                return extensionStr;
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_CPU_ARCH) {
            @Override
            String doFetch() {
                // Lollipop and later list every supported ABI in ro.product.cpu.abilist. When that
                // property is missing or empty, or on older releases, the two Build ABI fields are
                // used instead. Example: "arm64-v8a,armeabi-v7a".
                List<String> cpuAbiList = new ArrayList<String>();
                if (isLaterThanLollipop()) {
                    String abiListStr = SystemProperties.get("ro.product.cpu.abilist");
                    if (!TextUtils.isEmpty(abiListStr)) {
                        cpuAbiList = CollectionUtils
                                .newArrayList(TextUtils.split(abiListStr, ","));
                    }
                }
                if (cpuAbiList.isEmpty()) {
                    cpuAbiList.add(Build.CPU_ABI);
                    cpuAbiList.add(Build.CPU_ABI2);
                }
                return TextUtils.join(",", cpuAbiList);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_KEY_XMS_CLIENT_ID) {
            @Override
            String doFetch() {
                return SystemProperties.get("ro.miui.xms.clientidbase");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_IS_NOTCH) {
            @Override
            String doFetch() {
                return SystemProperties.get("ro.miui.notch");
            }
        });
        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_INSTANCE_ID) {
            @Override
            String doFetch() {
                // Always empty, so by the fetch rules this key never settles and every lookup
                // reaches doFetch again.
                return "";
            }
        });
        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_ONE_TRACK_INSTANCE_ID) {
            @Override
            String doFetch() {
                return OneTrackManager.getInstance().getInstanceId();
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_OAID) {
            @Override
            String doFetch() {
                // Goes through the user-agreement gate in getOriginOaid. Before consent this
                // yields "", which fetch does not treat as a settled value.
                return getOriginOaid();
            }
        });
        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_ANDROID_ID) {
            @Override
            public String doFetch() {
                return SettingsCompat.System.getString("android_id", "");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_ALL_VERSION_DEVICE_ID) {
            @Override
            String doFetch() {
                // Prefers the OAID and falls back to the tracking instance id. Once a non-empty
                // result is persisted it stays fixed, even if the OAID later becomes available or
                // changes.
                String oaid = Client.getOaId();
                if (TextUtils.isEmpty(oaid)) {
                    return Client.getInstanceId();
                } else {
                    return oaid;
                }
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_RESTRICT_IMEI) {
            @Override
            String doFetch() {
                return SystemProperties.get("ro.miui.restrict_imei_p");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_GMS_CORE) {
            @Override
            String doFetch() {
                return SystemProperties.get("ro.miui.has_gmscore");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_TMPFS_SUPPORT) {
            @Override
            String doFetch() {
                return MiuiSettings.System.getString(AppGlobals.getContentResolver(), "miui_support_tmpfs");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_MEMORY_RAM) {
            @Override
            String doFetch() {
                // Physical memory is scaled with base 1024, while storage below uses base 1000.
                long memory = SizeUnit.getTotalPhysicalMemory();
                return SizeUnit.getUnit(memory, 1024L);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_MEMORY_ROM) {
            @Override
            String doFetch() {
                return SizeUnit.getUnit(SizeUnit.getTotalMemorySpace(), 1000L);
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_DEVICE_LEVEL) {
            @Override
            String doFetch() {
                return String.valueOf(miuix.animation.utils.DeviceUtils.getDeviceLevel());
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_DEXOPT_DM_ENABLE) {
            @Override
            String doFetch() {
                return SystemProperties.get("pm.dexopt.dm.enable", "false");
            }
        });
        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_BASELINE_ENABLE) {
            @Override
            String doFetch() {
                return SystemProperties.get("persist.sys.baseline.enable", "false");
            }
        });

        PrefInfoFetcher.register(new PrefInfoFetcher(CLIENT_PREF_SUPPORT_CLOUD_VERIFY) {
            @Override
            String doFetch() {
                return SystemProperties.get("ro.miui.enable_cloud_verify", "false");
            }
        });
    }

    /**
     * Lazily filled caches without locking. Concurrent first calls may each compute the value, and
     * the last write wins.
     */
    private static String features;
    private static String library;
    private static String glesVersion;
    /**
     * Volatile so the double-checked locking in acquireDeviceConfig publishes a fully built object
     * to other threads.
     */
    private static volatile ConfigurationInfo sConfigurationInfo;
    private static String carrier;
    private static String customization;
    private static String xmsVesion;
    private static int navigation;

    private static String miuiBigVersionCode;
    private static String miuiBigVersionName;
    private static volatile String systemRegion;

    /**
     * -1 marks "not read yet". getUserAge recomputes while the field still holds -1.
     */
    private static int DEFAULT_USER_AGE = -1; // -1 表示尚未读取
    /*
     * 默认miui版本类型为未定义
     */
    private static int miuiBuildType = BUILD_TYPE_UNDEFINED;

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();


    /**
     * Tri-state cache: null means "ask the package manager again". resetUseSelfDownload sets it
     * back to null.
     */
    private static Boolean useSelfDownload = null;

    private static volatile DisplayMetrics dm;
    private static Boolean isHighMiuiVersion = null;

    /**
     * Warms the caches by calling getters and dropping their results. getMarketVersion returns a
     * constant, so it warms nothing.
     */
    @Deprecated
    public static void initImportantParams() {
        getGlExtension();
        getRoCarrierName();
        getMarketVersion();
        getMiuiBigVersionName();
        getDisplayResolution();
        getRegion();
        getCpuArch();
    }

    /**
     * Runs the new-user check, which persists the flag on first call, and seeds the useNativeCache
     * default.
     */
    public static void initImportantParamsForNative() {
        isNewUser();
        initUseNativeCacheForH5();
    }

    /**
     * Double-checked locking. The unsynchronized fast path serves later callers once the volatile
     * field is set, and the lock makes sure only one thread asks the activity service.
     */
    private static ConfigurationInfo acquireDeviceConfig() {
        if (sConfigurationInfo != null) {
            return sConfigurationInfo;
        }
        // use synchronized for only one activity to request.
        // don't add synchronized for activity attribute.
        synchronized (Client.class) {
            if (sConfigurationInfo == null) {
                sConfigurationInfo = ((ActivityManager) MarketUtils
                        .getSystemService(Context.ACTIVITY_SERVICE))
                        .getDeviceConfigurationInfo();
            }
            return sConfigurationInfo;
        }
    }

    /**
     * Calls the hidden collapsePanels method of StatusBarManager by reflection. Any failure, such
     * as a missing method or a denied permission, is only printed and the panel stays as it is.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context
                    .getSystemService(STATUS_BAR_SERVICE);
            Class<?> statusBarManager = Class.forName(STATUS_BAR_CLASS_NAME);
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String STATUS_BAR_SERVICE = "statusbar";
    private static final String STATUS_BAR_CLASS_NAME = "android.app.StatusBarManager";
    private static final String STATUS_DISABLE_METHOD = "disable";
    /**
     * Bit flags for the hidden StatusBarManager.disable(int). DISABLE_NONE clears every
     * restriction.
     */
    private static final int DISABLE_NONE = 0x00000000;
    private static final int DISABLE_EXPAND = 0x00010000;
    private static final int DISABLE_HOME = 0x00200000;
    private static final int DISABLE_RECENT = 0x01000000;
    private static final int DISABLE_BACK = 0x00400000;

    /**
     * Reflectively calls disable(int) on the status bar service. A null context is ignored, and
     * reflection or permission errors are only logged.
     */
    private static void disable(Context context, int disable) {
        if (context == null) {
            return;
        }
        try {
            Log.d(TAG, "disable-state: " + disable);
            Object statusBarService = context
                    .getSystemService(STATUS_BAR_SERVICE);
            Class<?> statusBarManager = Class.forName(STATUS_BAR_CLASS_NAME);
            Method disableMethod = statusBarManager.getMethod(
                    STATUS_DISABLE_METHOD, int.class);
            disableMethod.setAccessible(true);
            disableMethod.invoke(statusBarService, disable);
        } catch (Exception e) {
            Log.d(TAG, "disable status bar error: " + e);
        }
    }

    /**
     * With show false, the four flags are ORed: 0x00010000 | 0x00200000 | 0x01000000 | 0x00400000
     * = 0x01610000. That blocks the status bar expanding and the home, recent and back keys. With
     * show true, 0 is passed, lifting them all.
     */
    public static void enableGestureAndVirtualKey(Context context, boolean show) {
        Log.d(TAG, "enable: " + show);
        disable(context,
                show ? DISABLE_NONE : DISABLE_EXPAND | DISABLE_HOME
                        | DISABLE_RECENT | DISABLE_BACK);

    }

    public static int getARCoreApkVersionCode() {
        LocalAppInfo info = LocalAppManager.getManager().getLocalAppInfo("com.google.ar.core");
        // -1 means the package is not in the local app list.
        return info == null ? -1 : info.versionCode;

    }

    private static String fetchPrefInfo(String key) {
        return PrefInfoFetcher.fetchPrefInfo(key);
    }

    /**
     * Keeps the "activeTime" entry in H5_STORAGE equal to getInstallTime, rewriting it whenever
     * the two differ. The stored value is returned only after that check. If the stored text
     * cannot be parsed, the current time is returned instead, and debug builds throw.
     */
    public static Long getActiveTime() {
        try {
            PrefFile f = PrefFile.H5_STORAGE;
            long activeTime = Long.parseLong(PrefUtils.getString("activeTime", "-1", f));
            long firstInstallTime = getInstallTime();
            if (activeTime != firstInstallTime) {
                PrefUtils.setString("activeTime", String.valueOf(firstInstallTime), f);
                activeTime = firstInstallTime;
            }
            return activeTime;
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(new IllegalArgumentException(e.getMessage()));
            return System.currentTimeMillis();
        }
    }

    public static long getActivedTimeInterval() {
        long activeTime = getActiveTime();
        // A non-positive active time gives 0. A clock set earlier than the active time would give
        // a negative gap, which max clamps to 0.
        long timeInterval = activeTime > 0 ? System.currentTimeMillis() - activeTime : 0;
        return Math.max(timeInterval, 0);
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    /**
     * Lazily caches the data operator. A later getCarrierWithRefresh call overwrites the cache.
     */
    public static String getCarrier() {
        if (carrier == null) {
            carrier = getCarrierWithRefresh();
        }
        return carrier;
    }

    /**
     * 重新读取数据网络运营商并更新缓存
     */
    public static String getCarrierWithRefresh() {
        // The mock branch returns a fixed operator code without touching the cached field.
        if (MarketUtils.DEBUG_MOCK_4G_NETWORK) {
            return "46001";
        } else {
            String temp = TelephonyManagerCompat.getDataOperator();
            // Null is normalized to "", so the cache in getCarrier is set after a single call,
            // even when no operator is known.
            carrier = temp == null ? "" : temp;
            return carrier;
        }
    }

    public static String getChannelId() {
        return fetchPrefInfo(CLIENT_PREF_KEY_CHANNEL);
    }

    public static String getClientAllVersionDeviceId() {
        return fetchPrefInfo(CLIENT_PREF_ALL_VERSION_DEVICE_ID);
    }

    public static String getCpuArch() {
        return fetchPrefInfo(CLIENT_PREF_CPU_ARCH);
    }

    public static String getCustomization() {
        if (customization == null) {
            customization = SystemProperties.get("ro.carrier.name");
        }
        return customization;
    }

    /**
     * @return 比如 dipper
     */
    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getDeviceLevel() {
        return fetchPrefInfo(CLIENT_PREF_DEVICE_LEVEL);
    }

    public static int getDeviceType() {
        return 0;
    }


    /**
     * Parse failures, including the "" returned when no value was fetched, give 0 rather than an
     * exception. The sibling parsing getters follow the same rule.
     */
    public static int getDisplayDensityDpi() {
        try {
            return Integer.parseInt(fetchPrefInfo(CLIENT_PREF_KEY_DENSITY_DPI));
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getDisplayHeightPixels() {
        try {
            return Integer.parseInt(fetchPrefInfo(CLIENT_PREF_KEY_HEIGHT_PIXELS));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same double-checked locking as acquireDeviceConfig. Because the result is cached, the
     * metrics reflect the display at first use and do not follow later rotation or resolution
     * changes.
     */
    private static DisplayMetrics getDisplayMatrics() {
        if (dm != null) {
            return dm;
        }
        synchronized (Client.class) {
            if (dm == null) {
                // The metrics are filled into a local object first, so other threads never see a
                // half-filled instance through the volatile field.
                DisplayMetrics d = new DisplayMetrics();
                ((WindowManager) MarketUtils.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay()
                        .getMetrics(d);
                dm = d;
            }
            return dm;
        }
    }

    /**
     * @return 1280*720 小的*大的形式
     */
    public static String getDisplayResolution() {
        return fetchPrefInfo(CLIENT_PREF_KEY_RESOLUTION);
    }

    /**
     * @return 屏幕密度(density),比如3.0
     */
    public static float getDisplayScaleFactor() {
        try {
            return Float.parseFloat(fetchPrefInfo(CLIENT_PREF_KEY_DENSITY));
        } catch (Exception e) {
            return 0.0f;
        }
    }

    public static int getDisplayWidthPixels() {
        try {
            return Integer.parseInt(fetchPrefInfo(CLIENT_PREF_KEY_WIDTH_PIXELS));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 系统可用特性列表,排序后以逗号分隔
     */
    public static String getFeatures() {
        // Entries with empty names are dropped and the rest sorted, so the joined string is stable
        // across calls and devices with the same features. No features gives "".
        if (features != null) {
            return features;
        }
        FeatureInfo[] featureInfos = AppGlobals.getContext().getPackageManager()
                .getSystemAvailableFeatures();
        List<String> featureList = new ArrayList<String>();
        if (featureInfos != null) {
            for (FeatureInfo f : featureInfos) {
                if (!TextUtils.isEmpty(f.name)) {
                    featureList.add(f.name);
                }
            }
        }
        Collections.sort(featureList);
        features = TextUtils.join(",", featureList);
        return features;
    }

    /**
     * @return int 用户使用市场天数
     */
    public static int getFirstLaunchElapseDay() {
        // -1 is the "never recorded" default of getFirstLaunchTime and maps to 0 days.
        long firstLaunchTime = getFirstLaunchTime();
        if (firstLaunchTime == -1) {
            return 0;
        } else {
            long installEscapeTime = System.currentTimeMillis() - firstLaunchTime;
            // Integer division floors whole days. For example, 36 hours ago gives 129,600,000 /
            // 86,400,000 = 1. A first-launch time in the future is clamped to 0.
            return (int) (Math.max(0, installEscapeTime) / 86400000);
        }
    }

    public static long getFirstLaunchTime() {
        return PrefUtils.getLong("first_launch_time", -1L);
    }

    /**
     * Builds a throwaway EGL context for the given GLES client version, draws to nothing, and
     * reads that context's GL_EXTENSIONS string. It returns null if any step fails: no display,
     * failed initialize, no matching config or no pbuffer surface.
     */
    private static String getGLExtensions(int gl) {

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (dpy == EGL10.EGL_NO_DISPLAY) {
            return null;
        }

        int[] version = new int[2];
        if (!egl.eglInitialize(dpy, version)) {
            return null;
        }
        // Asks for a pbuffer-capable config with 8 bits each of red, green, blue and alpha, and
        // only the first match is used.
        int[] configAttribs = new int[]{EGL10.EGL_SURFACE_TYPE,
                EGL10.EGL_PBUFFER_BIT, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE,
                8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] num_config = new int[1];
        if (!egl.eglChooseConfig(dpy, configAttribs, configs, 1, num_config)) {
            return null;
        }
        EGLConfig config;
        if (num_config[0] > 0) {
            config = configs[0];
        } else {
            config = null;
        }
        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, gl, EGL10.EGL_NONE};
        EGLContext ctx = egl.eglCreateContext(dpy, config,
                EGL10.EGL_NO_CONTEXT, attrib_list);
        // An offscreen 480x800 pbuffer gives the context a surface to be made current on. Without
        // a current context, glGetString has nothing to query.
        int[] surfaceAttribs = new int[]{
                EGL10.EGL_WIDTH, 480, EGL10.EGL_HEIGHT, 800,
                EGL10.EGL_NONE};
        EGLSurface eglSurface = egl.eglCreatePbufferSurface(dpy, config,
                surfaceAttribs);
        if ((eglSurface == null) || (eglSurface == EGL10.EGL_NO_SURFACE)) {
            return null;
        }
        egl.eglMakeCurrent(dpy, eglSurface, eglSurface, ctx);
        boolean ok = egl.eglMakeCurrent(dpy, eglSurface, eglSurface, ctx);
        if (!ok) {
            return null;
        }
        GL10 gl10 = (GL10) ctx.getGL();
        String extensions = gl10.glGetString(GL10.GL_EXTENSIONS);
        // The surface, the context and the display connection are torn down once the string has
        // been read.
        egl.eglDestroySurface(dpy, eglSurface);
        egl.eglDestroyContext(dpy, ctx);
        egl.eglTerminate(dpy);
        if (extensions != null) {
            extensions = extensions.trim();
        }
        return extensions;
    }

    public static String getGlExtension() {
        return fetchPrefInfo(CLIENT_PREF_GL_EXTENSION);
    }

    /**
     * @return 设备支持的 OpenGL ES 版本号
     */
    public static String getGlesVersion() {
        // Cached after the first read. The value is the version string from the device
        // configuration, such as "3.2", and the GL extension fetcher parses it as a number.
        if (glesVersion != null) {
            return glesVersion;
        }
        ConfigurationInfo configurationInfo = acquireDeviceConfig();
        glesVersion = configurationInfo.getGlEsVersion();
        return glesVersion;
    }

    /**
     * Same day arithmetic as getFirstLaunchElapseDay, but based on getInstallTime, which always
     * yields a usable timestamp.
     */
    public static int getInstallElapseDay() {
        long installTime = getInstallTime();
        long installEscapeTime = System.currentTimeMillis() - installTime;
        return (int) (Math.max(0, installEscapeTime) / 86400000);
    }

    /**
     * Treats the stored time as invalid and replaces it with now when it is 0 (never stored), lies
     * in the future, or is older than MIN_LEGAL_TIME while the clock is already past that bound. A
     * device first run with a wrong clock therefore has its install time corrected later.
     */
    public static long getInstallTime() {
        long installTime = 0;
        long currentTime = System.currentTimeMillis();
        installTime = PrefUtils.getLong("installTime");
        if (installTime == 0 || currentTime < installTime
                || (installTime < MIN_LEGAL_TIME && currentTime > MIN_LEGAL_TIME)) {
            installTime = currentTime;
            PrefUtils.setLong("installTime", installTime);
        }
        return installTime;
    }

    public static String getInstanceId() {
        return fetchPrefInfo(CLIENT_PREF_ONE_TRACK_INSTANCE_ID);
    }

    /**
     * 系统共享库列表,排序后以逗号分隔
     */
    public static String getLibrary() {
        // Same filter, sort and join scheme as getFeatures, applied to the system shared-library
        // names.
        if (library != null) {
            return library;
        }
        String[] librarya_array = AppGlobals.getContext().getPackageManager()
                .getSystemSharedLibraryNames();
        List<String> librarys = new ArrayList<String>();
        if (librarya_array != null) {
            for (String s : librarya_array) {
                if (!TextUtils.isEmpty(s)) {
                    librarys.add(s);
                }
            }
        }
        Collections.sort(librarys);
        library = TextUtils.join(",", librarys);
        return library;
    }

    /**
     * @return 设备厂商名称
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Both version values are constants returned without reading package info.
     */
    public static int getMarketVersion() {
        return 10001240;
    }

    public static String getMarketVersionName() {
        return "1.12.0";
    }

    public static String getMemoryRam() {
        return fetchPrefInfo(CLIENT_PREF_MEMORY_RAM);
    }

    /**
     * 存储大小按1000进制换算单位
     */
    public static String getMemoryRom() {
        return fetchPrefInfo(CLIENT_PREF_MEMORY_ROM);
    }

    /**
     * @return MIUI的大版本号内部版本号
     */
    public static String getMiuiBigVersionCode() {
        // Cached even when empty. isMiuiSystem relies on this value being non-empty.
        if (miuiBigVersionCode == null) {
            miuiBigVersionCode = SystemProperties.get("ro.miui.ui.version.code");
        }

        return miuiBigVersionCode;
    }

    /**
     * @return MIUI的大版本号,外部显示使用, 后期版本内部请使用 #getMiuiBigVersionCode
     */
    public static String getMiuiBigVersionName() {
        if (miuiBigVersionName != null) {
            return miuiBigVersionName;
        }
        miuiBigVersionName = SystemProperties.get("ro.miui.ui.version.name");
        // Non-stable builds get a suffix: alpha builds get "-alpha" and every other non-stable
        // build gets "-dev". An empty name is left as it is.
        if (!TextUtils.isEmpty(miuiBigVersionName) && !MiuiBuild.IS_STABLE_VERSION) {
            if (MiuiBuild.IS_ALPHA_BUILD) {
                miuiBigVersionName += "-alpha";
            } else {
                miuiBigVersionName += "-dev";
            }

        }
        return miuiBigVersionName;
    }

    /**
     * Only BUILD_TYPE_UNDEFINED triggers evaluation. After that, the resolved type is cached for
     * the life of the process.
     */
    public static int getMiuiBuildType() {
        if (miuiBuildType != BUILD_TYPE_UNDEFINED) {
            return miuiBuildType;
        }
        if (MiuiBuild.IS_STABLE_VERSION) { //正式版
            miuiBuildType = BUILD_TYPE_STABLE;
        } else if (MiuiBuild.IS_ALPHA_BUILD) { //内测版
            miuiBuildType = BUILD_TYPE_ALPHA;
        } else { //开发版
            miuiBuildType = BUILD_TYPE_DEV;
        }
        return miuiBuildType;
    }

    /**
     * @return 系统增量版本号(Build.VERSION.INCREMENTAL)
     */
    public static String getMiuiVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 高级特性,获取用户使用的导航方式
     */
    public static int getNavigation() {
        // Reads the device configuration each call. The static field only mirrors the last value
        // returned.
        navigation = acquireDeviceConfig().reqNavigation;
        return navigation;
    }

    private static int getNightMode() {
        Configuration configuration = AppGlobals.getResources().getConfiguration();
        // Masks uiMode down to its night bits. isEnableDarkMode compares the result with
        // UI_MODE_NIGHT_YES.
        return configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    public static String getOaId() {
        return fetchPrefInfo(CLIENT_PREF_OAID);
    }

    /**
     * Returns null rather than an encoded empty string when no OAID is available.
     */
    public static String getOaidRsaEncode() {
        String oaid = getOaId();
        if (TextUtils.isEmpty(oaid)) {
            return null;
        } else {
            return RSAUtil.rsaEncode(oaid);
        }
    }

    /**
     * In-memory OAID cache. Only a non-empty value short-circuits later calls.
     */
    private static String currentOriginOaid = "";
    private static boolean isOaIdEmpty = false;

    /**
     * Returns "" until the user agreement allows network access, and in that case leaves
     * isOaIdEmpty untouched. Otherwise it invokes the static getOAID(Context) of
     * com.android.id.IdentifierManager by reflection, with a null receiver. An empty result is
     * retried on every later call.
     */
    public static String getOriginOaid() {
        if (!UserAgreement.allowConnectNetwork()) {
            Log.i(TAG, "get oaid blocked by CTA");
            return "";
        }
        if (!TextUtils.isEmpty(currentOriginOaid)) {
            return currentOriginOaid;
        }

        String oaid = (String) ReflectUtils.invokeObject(
                ReflectUtils.getClass("com.android.id.IdentifierManager"),
                null,
                "getOAID",
                "(Landroid/content/Context;)Ljava/lang/String;",
                AppGlobals.getContext());

        currentOriginOaid = oaid == null ? "" : oaid;
        // Recorded for isOaIdEmpty, which reports the last lookup that passed the agreement gate
        // and is false before any lookup.
        isOaIdEmpty = TextUtils.isEmpty(currentOriginOaid);

        return currentOriginOaid;
    }

    /**
     * 获得当前系统方案的国家编号
     */
    public static String getRegion() {
        return SettingsUtils.getRegion();
    }

    /**
     * 获得安卓系统版本
     */
    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the Android id only when network use is allowed and no OAID exists, so the two
     * identifiers are never both reported. In every other case it returns "".
     */
    public static String getRestrictedAndroidId() {
        if (UserAgreement.allowConnectNetwork() && TextUtils.isEmpty(getOaId())) {
            return fetchPrefInfo(CLIENT_PREF_ANDROID_ID);
        } else {
            return "";
        }
    }

    /**
     * @return 系统属性 ro.carrier.name 的运营商定制名称
     */
    public static String getRoCarrierName() {
        return fetchPrefInfo(CLIENT_PREF_RO_CARRIER);
    }

    /**
     * @return 获取当前启用的特殊场景：儿童模式/长辈模式/talkback
     */
    public static String getSceneMode() {
        // Joins the active modes with commas in a fixed order: talk, elder, teenager. For example,
        // talkback plus elder mode gives "talk_mode,elder_mode", and no active mode gives
        // "normal".
        StringBuilder sb = new StringBuilder();
        tryAppendMode(sb, TalkBackUtil.INSTANCE.isTalkBackEnable(), "talk_mode");
        tryAppendMode(sb, ElderChecker.INSTANCE.isElderMode(), "elder_mode");
        // Child mode counts only when the client config also enables support for it.
        tryAppendMode(sb, ClientConfig.get().getEnableSupportChildMode() && ChildUtils.INSTANCE.isChildMode(), "teenager_mode");

        if (sb.length() == 0) {
            sb.append("normal"); // 正常模式
        }
        return sb.toString();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取系统设置的Region
     * 若未设置时返回CN
     */
    public static String getSystemRegion() {
        // An empty value, whether never read or set empty through setSystemRegion, triggers a read
        // of ro.miui.region. A missing property then falls back to "CN", which is also cached.
        if (TextUtils.isEmpty(systemRegion)) {
            systemRegion = SystemProperties.get("ro.miui.region", null);
        }

        if (TextUtils.isEmpty(systemRegion)) {
            systemRegion = "CN";
        }

        if (TextUtils.isEmpty(systemRegion)) {
            return "CN";
        }

        return systemRegion;
    }

    public static int getUserAge() {
        if (-1 == DEFAULT_USER_AGE) {
            // CalendarUtil turns the birthday string into an age. If that result is -1, it is
            // indistinguishable from "not read" and is recomputed on the next call.
            DEFAULT_USER_AGE = CalendarUtil.getUserAge(getUserBirthday());
        }

        return DEFAULT_USER_AGE;
    }

    /**
     * @return 设置中获取出生年月日（格式：2000-1）
     */
    public static String getUserBirthday() {
        // "2000-1" is the default when the global setting is absent.
        return SettingsCompat.Global.getString("user_date_of_birth", "2000-1");
    }

    /**
     * @return 系统属性中的 XMS Client ID
     */
    public static String getXmsClientId() {
        return fetchPrefInfo(CLIENT_PREF_KEY_XMS_CLIENT_ID);
    }

    /**
     * @return 系统属性中的 XMS 版本号
     */
    public static String getXmsVersion() {
        if (xmsVesion != null) {
            return xmsVesion;
        }
        xmsVesion = SystemProperties.get("ro.miui.xms.version", "");
        return xmsVesion;
    }

    public static boolean hasGMSCore() {
        // Only the exact property value "1" counts as true. An empty or missing property gives
        // false.
        return "1".equals(fetchPrefInfo(CLIENT_PREF_GMS_CORE));
    }

    private static volatile Boolean isSdcardFsEnable = null;

    /**
     * 检测/proc/mounts中是否包含符合条件的行，包含则视为sdcardfs支持
     */
    private static boolean initSdcardFsEnable() {
        // The filesystem type is the third space-separated field of each /proc/mounts line.
        // Matching with spaces on both sides picks whole-field "sdcardfs" entries and not longer
        // names containing it. Read errors are printed and give false.
        try (BufferedReader bufferReader = new BufferedReader(
                new FileReader("/proc/mounts"))) {
            String line = null;
            while ((line = bufferReader.readLine()) != null) {
                if (line.contains(" sdcardfs ")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void initUseNativeCacheForH5() {
        PrefFile prefFile = PrefFile.H5_STORAGE;
        // Writes the default only when the key is absent, so a value set elsewhere is never
        // overwritten.
        if (!PrefUtils.containsKey("useNativeCache", prefFile)) {
            PrefUtils.setString("useNativeCache", "true", prefFile);
        }
    }

    private static void tryAppendMode(StringBuilder sb, Boolean enable, String modeName) {
        // Auto-unboxing here means the caller must pass a non-null Boolean.
        if (enable) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(modeName);
        }
    }

    public static boolean isAboveMiui12Version() {
        // Compares the DeviceUtils version code against 10. isHighMiuiVersion below uses 13 and
        // caches its result.
        return DeviceUtils.getMiuiBigVersionCode() >= 10;
    }

    public static boolean isBaselineEnable() {
        try {
            // Boolean.parseBoolean returns true only for "true", ignoring case. An empty or
            // missing value, or anything else, gives false.
            return Boolean.parseBoolean(fetchPrefInfo(CLIENT_PREF_BASELINE_ENABLE));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCloudVerifySupported() {
        try {
            return Boolean.parseBoolean(fetchPrefInfo(CLIENT_PREF_SUPPORT_CLOUD_VERIFY));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts as CTS mode when the build flag says so, or when the persist.sys.miui_optimization
     * property is "false". Any other value, or an absent property, leaves optimization on.
     */
    public static boolean isCtsMode() {
        if (MiuiBuild.IS_CTS_BUILD) {
            return true;
        }

        // run on CTS mode if miui opt closed
        boolean miuiOptimization = true;
        try {
            miuiOptimization = Boolean.parseBoolean(SystemProperties.get("persist.sys.miui_optimization", "true"));
        } catch (Exception e) {
            Log.e(TAG, "isCtsMode, error: " + e.toString());
        }

        return !miuiOptimization;
    }

    public static boolean isDexoptDmEnable() {
        try {
            return Boolean.parseBoolean(fetchPrefInfo(CLIENT_PREF_DEXOPT_DM_ENABLE));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEnableDarkMode() {
        int nightMode = getNightMode();
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isHighMiuiVersion() {
        if (isHighMiuiVersion == null) {
            isHighMiuiVersion = DeviceUtils.getMiuiBigVersionCode() >= 13;
        }
        return isHighMiuiVersion;
    }

    private static Method sMethod_IS_IN_MULTI_WINDOW_MODE;

    /**
     * The method handle is looked up once by reflection and reused. A failed lookup or call, or an
     * SDK before M, gives false.
     */
    public static boolean isInMultiWindowMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        try {
            if (sMethod_IS_IN_MULTI_WINDOW_MODE == null) {
                sMethod_IS_IN_MULTI_WINDOW_MODE = ReflectUtils.ofDeclaredMethod(
                        Activity.class, "isInMultiWindowMode");
            }
            return (Boolean) ReflectUtils.invokeMethod(sMethod_IS_IN_MULTI_WINDOW_MODE, activity);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLaterThanLollipop() {
        return getSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLaterThanNagout() {
        return getSdkVersion() >= android.os.Build.VERSION_CODES.N;
    }

    /**
     * A screen that is off counts as locked without asking the keyguard.
     */
    public static boolean isLocked() {
        PowerManager pm = (PowerManager)AppGlobals.getSystemService(Context.POWER_SERVICE);
        if(!pm.isScreenOn()) {
            return true;
        }
        KeyguardManager km = (KeyguardManager) AppGlobals.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    /**
     * @return MIUI系统有miuiversionCode这个码，判断该系统是否是MIUI系统
     */
    public static boolean isMiuiSystem() {
        return !TextUtils.isEmpty(getMiuiBigVersionCode());
    }

    /**
     * 判断新用户标准:设备的首次启动时间为一周以内
     */
    public static boolean isNewUser() {
        // The first call ever persists "true" and returns true without looking at the active time.
        // Later calls keep "false" once written. While the flag is still true, it is re-evaluated
        // against NEW_USER_TIME. Example: an active time 8 days ago gives 691,200,000 >=
        // 604,800,000, so "false" is stored permanently.
        try {
            PrefFile prefFile = PrefFile.H5_STORAGE;
            // Called before the branch so the H5_STORAGE copy of the active time is synced even on
            // the first call.
            long activeTime = getActiveTime();
            if (!PrefUtils.containsKey("isNewUser", prefFile)) {
                PrefUtils.setString("isNewUser", "true", prefFile);
                return true;
            } else {
                boolean isNewUser = Boolean.parseBoolean(
                        PrefUtils.getString("isNewUser", "true", prefFile));
                if (!isNewUser) {
                    return false;
                } else {
                    isNewUser = System.currentTimeMillis() - activeTime < NEW_USER_TIME;
                    PrefUtils.setString("isNewUser", String.valueOf(isNewUser), prefFile);
                    return isNewUser;
                }
            }
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(new IllegalArgumentException(e.getMessage()));
            return false;
        }
    }

    public static boolean isNightMode() {
        // Uses the system UI mode setting. isEnableDarkMode, by contrast, reads the app resources'
        // current configuration.
        UiModeManager uiModeManager = (UiModeManager) AppGlobals.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager == null) {
            return false;
        }
        return uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES;
    }

    public static boolean isNotchScreen() {
        return "1".equals(fetchPrefInfo(CLIENT_PREF_IS_NOTCH));
    }

    public static boolean isOaIdEmpty() {
        return isOaIdEmpty;
    }

    public static boolean isRestrictImei() {
        return "1".equals(fetchPrefInfo(CLIENT_PREF_RESTRICT_IMEI));
    }

    /**
     * Reading /proc/mounts runs on the async executor, and the caller waits at most 200 ms. On
     * timeout or failure the task is cancelled and a fresh background read is queued to fill the
     * field later. Until that read finishes, this call and later ones return null.
     */
    public static Boolean isSdcardFsEnable() {
        if (isSdcardFsEnable == null) {
            FutureTask<Boolean> task = new FutureTask<>(() -> initSdcardFsEnable());
            try {
                ThreadExecutors.EXECUTOR_ASYNC_TASK.execute(task);
                isSdcardFsEnable = task.get(200, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                task.cancel(true);
                //若首次获取不成功，建议内部异步初始化后继续调用获取方法
                ThreadExecutors.EXECUTOR_ASYNC_TASK.execute(
                        () -> isSdcardFsEnable = initSdcardFsEnable());
            }
        }
        Log.i(TAG, "isSdcardFsEnable:" + isSdcardFsEnable);
        return isSdcardFsEnable;
    }

    /**
     * Android 4.4.2 上视为不支持 WebView 字体自动调整
     */
    public static boolean isWebviewFontAutoAdjustSupport() {
        return !TextUtils.equals(getRelease(), "4.4.2");
    }

    /**
     * Acts only when an OAID has already been persisted. It then re-reads the live value, rewrites
     * the stored copy if it changed, and puts the value straight into the in-memory fetcher cache,
     * so later getOaId calls return it.
     */
    public static void refreshOaid() {
        //if exist, should refresh
        String cachedOaid = PrefUtils.getString(CLIENT_PREF_PREFIX + CLIENT_PREF_OAID, null);
        if (!TextUtils.isEmpty(cachedOaid)) {
            String oaid = Client.getOriginOaid();
            if (!oaid.equals(cachedOaid)) {
                PrefUtils.setString(CLIENT_PREF_PREFIX + CLIENT_PREF_OAID, oaid);
            }
            PrefInfoFetcher.sCache.put(CLIENT_PREF_OAID, oaid);
        }
    }

    /**
     * Only the market package clears the cache. The next useSelfDownload call queries its version
     * again.
     */
    public static void resetUseSelfDownload(String packageName) {
        if (TextUtils.equals(packageName, MARKET_PACKAGE_NAME)) {
            useSelfDownload = null;
        }
    }

    public static void setSystemRegion(String region) {
        systemRegion = region;
    }

    public static boolean tmpfsSupport() {
        return "1".equals(fetchPrefInfo(CLIENT_PREF_TMPFS_SUPPORT));
    }

    /**
     * Caches whether the market package's version code is at or above a fixed threshold. A missing
     * package or any lookup error caches false until resetUseSelfDownload clears it.
     */
    public static boolean useSelfDownload() {
        if (useSelfDownload == null) {
            PackageManager pm = AppGlobals.getContext().getPackageManager();

            try {
                PackageInfo packageInfo = pm.getPackageInfo(MARKET_PACKAGE_NAME, 0);
                useSelfDownload = packageInfo.versionCode >= 40005280;
            } catch (Exception e) {
                useSelfDownload = false;
                Log.e(TAG, "", e);
            }
        }

        return useSelfDownload;
    }

    /**
     * Returns true unconditionally. isMiuiSystem instead checks the version-code property.
     */
    public static boolean isMiui() {
        return true;
    }

}
