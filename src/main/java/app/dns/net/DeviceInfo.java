/*
 * Reads device model text from Android system properties and from Build, and caches the result in
 * static fields that stay set for the life of the process. getDeviceModel tries the market name
 * first, then Build.MODEL, then the ro.product.model property. Each property read goes through
 * getSystemProperty's reflective call.
 */
package app.dns.net;

import app.dns.cache.DnsUtils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceInfo {
    // 缓存的设备型号名称
    public static String cachedModelName = null;

    /**
     * 获取设备型号名称
     * 优先获取营销型号，失败则回退到系统模型或产品型号
     *
     * @return 设备型号名称
     */
    public static String getDeviceModel() {
        // Only null triggers a lookup, so an empty string stored by a failed lookup is kept and
        // returned on every later call.
        if (cachedModelName == null) {
            try {
                // 尝试获取营销型号
                cachedModelName = getSystemProperty("ro.product.marketname");
                if (!TextUtils.isEmpty(getDeviceModel())) {
                    return cachedModelName;
                }
                // 其次获取系统模型
                cachedModelName = Build.MODEL;
            } catch (Throwable e) {
                e.printStackTrace();
                // 失败则回退到产品型号
            }
            // Reached when Build.MODEL was empty or an exception interrupted the sequence above.
            if (TextUtils.isEmpty(cachedModelName)) {
                // 最后获取产品型号
                cachedModelName = getSystemProperty("ro.product.model");
            }
        }
        return cachedModelName;
    }

    // 缓存的版本号
    public static String cachedRomVersion = null;


    /**
     * 获取系统属性
     * 通过反射调用SystemProperties.get方法获取系统属性值
     *
     * @param key 属性键
     * @return 属性值，失败时返回空字符串
     */
    public static String getSystemProperty(String key) {
        String value = "";
        try {
            // 使用反射获取系统属性
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            // Reflection is needed because SystemProperties is not a public SDK class; any failure
            // is logged and the empty default is returned.
            value = (String) getMethod.invoke(null, key); // invoke传null表示静态方法
        } catch (Exception e) {
            DnsUtils.logError(e.getMessage());
        }
        return value;
    }

    // 缓存的品牌名称
    public static String cachedBrand = null;

    // Cached by DnsConfigManager: the URL-encoded user agent and the ro.product.device value.
    public static String userAgent = null;
    public static String device = null;

}
