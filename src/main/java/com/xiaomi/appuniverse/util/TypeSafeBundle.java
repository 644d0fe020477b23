/*
 * Wraps a Bundle and returns values of the requested type even when the stored value has a
 * different type, falling back to a default when the key is missing or the value cannot be
 * converted. A null Bundle becomes an empty one, so every getter can read without null checks.
 * Each typed getter reads the raw object, converts numbers by narrowing and text by parsing, and
 * passes parse failures to ExceptionUtils.throwExceptionIfDebug; if that call returns, the default
 * is used.
 */
package com.xiaomi.appuniverse.util;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * bundle 的 object 包装类，增加了类型安全的 get 方法
 */
public class TypeSafeBundle {
    private Bundle wrapped;

    private TypeSafeBundle(Bundle bundle) {
        wrapped = bundle == null ? new Bundle() : bundle;
    }

    public static TypeSafeBundle of(Bundle args) {
        return new TypeSafeBundle(args);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public <T extends Parcelable> T getParcelable(String key) {
        return wrapped.getParcelable(key);
    }

    public String getString(String key) {
        // A missing key gives an empty string, not null.
        return getString(key, "");
    }

    public void putString(String key, String value) {
        wrapped.putString(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = wrapped.get(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        } else if (value instanceof String) {
            try {
                // parseBoolean returns true only for "true" in any letter case; every other
                // string, "1" included, gives false.
                return Boolean.parseBoolean(value.toString());
            } catch (Exception e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        } else if (value instanceof Number) {
            // The value is narrowed first, so 2 gives true but 0.5 becomes 0 and gives false.
            return ((Number) value).intValue() != 0;
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = wrapped.get(key);
        if (value instanceof Number) {
            // A stored long is narrowed, so 4294967301L (2^32 + 5) gives 5.
            return ((Number) value).intValue();
        } else if (value instanceof CharSequence) {
            try {
                return Integer.parseInt(value.toString());
            } catch (Exception e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = wrapped.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return Long.parseLong(value.toString());
            } catch (Exception e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        Object value = wrapped.get(key);
        // Any non-null value is converted with toString, so an Integer 7 gives "7".
        return value != null ? value.toString() : defaultValue;
    }
}
