/*
 * Base type for one cloud configuration section, read from JSON through its "configs", "md5" and
 * "sid" fields. getConfigs falls back to a freshly built default object whose type comes from the
 * subclass's generic argument, while the inherited getData and setData are disabled in favour of
 * the configs field.
 */
package com.xiaomi.appuniverse.model.cloudconfig;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.model.DataLoadResult;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudConfigItem<T> extends DataLoadResult<T> {
    private static final String TAG = "CloudConfigItem";

    @SerializedName("configs")
    protected volatile T configs;

    @SerializedName("md5")
    protected volatile String md5;

    @SerializedName("sid")
    private volatile String sid = "";

    public CloudConfigItem() {
    }

    /**
     * Resolves the subclass's type argument through ReflectUtils. The List, Map and Set interfaces
     * map to ArrayList, HashMap and HashSet, and any other class needs a constructor that
     * ReflectUtils.getCons can find. Returns null when either lookup fails, and builds a new
     * object on every call.
     */
    protected T defaultConfig() {
        Class<?> cls = ReflectUtils.queryParameterizedArg(getClass(), CloudConfigItem.class);
        if (cls == null) {
            Log.w(TAG, "Can't find config class type!");
            return null;
        }
        if (cls == List.class) {
            return (T) new ArrayList();
        } else if (cls == Map.class) {
            return (T) new HashMap();
        } else if (cls == Set.class) {
            return (T) new HashSet();
        }
        Constructor<?> constructor = ReflectUtils.getCons(cls);
        if (constructor == null) {
            Log.w(TAG, "Can't find contructor for class: " + cls);
            return null;
        }
        return (T) ReflectUtils.newInstanceByConstructor(constructor);
    }

    public T getConfigs() {
        // When configs is null, each call returns a different default instance, so changes made to
        // a returned default are not kept.
        return configs != null ? configs : defaultConfig();
    }

    @Override
    public T getData() {
        throw new UnsupportedOperationException("can't get data from cloud config item");
    }

    public String getMd5() {
        return md5;
    }

    public final String getSid() {
        // Returns "" when deserialization leaves sid null, overriding the field's initial value.
        return sid != null ? sid : "";
    }

    @Override
    public void setData(T data) {
        throw new UnsupportedOperationException("can't set data for cloud config item");
    }
}
