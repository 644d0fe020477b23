/*
 * Gives each of three database helpers one shared entry point: each enum constant pairs its
 * DbHelper with a DbCache built from it. Most reads and writes go through that cache. The plain
 * methods pass false and the Sync ones pass true, returning the cache's boolean; methods ending in
 * NoCache call the helper directly. Column-based queries load every row with queryAll, then sort
 * or filter in memory by reading the entity field through reflection. Most operations are wrapped
 * in an android.os.Trace section.
 */
package com.xiaomi.appuniverse.common.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.Trace;
import android.text.TextUtils;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.EntityTable;
import com.litesuits.orm.db.model.Property;
import com.xiaomi.appuniverse.common.db.util.ExceptionUtils;
import com.xiaomi.appuniverse.common.compat.FutureTaskCompat;

import com.litesuits.orm.db.TableManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * litesuitsDb 封装注册表
 * 1.里面封装一个DbCache（开关）
 * 2.对外提供通用的db操作方法
 */
@SuppressWarnings("unused")
public enum Db {

    MAIN(DbHelper.MAIN),
    TRAFFIC(DbHelper.TRAFFIC),
    CHAT(DbHelper.CHAT);

    private static final String TAG = "Db";
    static final boolean DEBUG_DB = false;

    /**
     * Used by the NoCache methods and exposed by getHelper; the cache is built from this same
     * helper.
     */
    private DbHelper mHelper;
    /** 数据库缓存 **/
    private DbCache mCache;

    /**
     * 构造函数
     * @param helper
     */
    Db(DbHelper helper) {
        this.mHelper = helper;
        mCache = new DbCache(helper);
    }

    /**
     * 获取类指定字段的field对象
     * @param clazz
     * @param column
     * @return
     */
    static Field getColumnField(Class clazz, String column) {
        // Looks the column up in the entity's property map and, failing that, compares it with the
        // primary key column, since the key is checked apart from pmap. An unknown column is
        // reported through ExceptionUtils and yields null, which callers treat as no sort or no
        // filter.
        EntityTable objectTable = TableManager.getTable(clazz);
        Property p = objectTable.pmap.get(column);

        if (p == null && TextUtils.equals(objectTable.key.column, column)) {
            p = objectTable.key;
        }
        if (p == null) {
            ExceptionUtils.throwExceptionIfDebug(TAG, new IllegalArgumentException("column " + column + " not exist"));
            return null;
        }
        return p.field;
    }

    static Object getFieldValue(Field field, Object entity) {
        try {
            // Reflective read; an IllegalAccessException becomes an unchecked RuntimeException, so
            // the query helpers need no checked handling.
            return com.litesuits.orm.db.utils.FieldUtil.get(field, entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * 获取主键的filed
     * @param clazz
     * @return
     */
    static Field getPrimaryKeyField(Class clazz) {
        EntityTable objectTable = TableManager.getTable(clazz);
        return objectTable.key.field;
    }

    /**
     * 删除
     * @param object
     */
    public void delete(Object object) {
        Trace.beginSection("delete");
        mCache.delete(object, false);
        Trace.endSection();
    }
    /**
     * 删除所有
     * @param clazz
     */
    public void deleteAll(Class<?> clazz) {
        mCache.deleteAll(clazz);
    }

    /**
     * 根据主键删除
     * @param clazz
     * @param id
     */
    public void deleteByPrimaryKey(Class<?> clazz, Object id) {

        Trace.beginSection("delete");
        mCache.deleteByPrimaryKey(clazz, id);
        Trace.endSection();
    }

    /**
     * 根据删除条件删除
     * 这个地方没有通过缓存，直接调用的dbhelper
     * @param condition
     * @return
     */
    public FutureTaskCompat<Boolean> deleteBySpecifyConditionNoCache(WhereBuilder condition) {
        Trace.beginSection("delete");
        // Returns the helper's task without waiting, so the trace section covers only the call
        // that hands back the task, not its completion.
        FutureTaskCompat<Boolean> delete = mHelper.deleteBySpecifyCondition(condition);
        Trace.endSection();
        return delete;
    }
    /**
     * 同步删除
     * @param object
     * @return
     */
    public boolean deleteSync(Object object) {

        Trace.beginSection("delete");
        // try/finally keeps beginSection and endSection paired even when the cache call throws;
        // Trace sections must be ended on the thread that began them.
        try {
            return mCache.delete(object, true);
        } finally {
            Trace.endSection();
        }
    }

    public DbHelper getHelper() {
        return mHelper;
    }

    public SQLiteDatabase getReadableDatabase() {
        return mCache.getReadableDatabase();
    }

    /**
     * 初始化表
     * @param cls
     */
    public void initTable(Class cls) {
        mCache.initTable(cls);
    }

    public <T> List<T> queryAll(Class<T> cls) {

        Trace.beginSection("queryAll " + cls.getSimpleName());
        try {
            return (List<T>) mCache.queryAll(cls);
        } finally {
            Trace.endSection();
        }
    }
    /**
     * 所有对象
     * 所有数据查询到后根据指定排序方式排序
     * 这个orderby必须是一个可以compareto的字段，否则不排序
     * @param cls
     * @param column
     * @param desc
     * @param <T>
     * @return
     */
    public <T> List<T> queryAllInOrder(Class cls, String column, final boolean desc) {
        List<T> list = queryAll(cls);
        final Field field = getColumnField(cls, column);
        if (field == null) {
            ExceptionUtils.throwExceptionIfDebug(TAG, new IllegalArgumentException("order by " + column + ", column not found"));
            return list;
        }
        // 只有基本类型或实现了Comparable的类型才能排序
        if (!field.getType().isPrimitive() && !Comparable.class.isAssignableFrom(field.getType())) {
            ExceptionUtils.throwExceptionIfDebug(TAG, new IllegalArgumentException("order by " + column + " column not compareable"));
            return list;
        }
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                try {
                    int result = ((Comparable) field.get(o1)).compareTo((Comparable) field.get(o2));
                    // Negating reverses the order: values 3, 1, 2 sort to 1, 2, 3 ascending and 3,
                    // 2, 1 with desc.
                    return desc ? -result : result;
                } catch (IllegalAccessException e) {
                    // If the field cannot be read and ExceptionUtils returns instead of throwing,
                    // the pair is treated as equal.
                    ExceptionUtils.throwExceptionIfDebug(e);
                    return 0;
                }
            }
        });
        return list;
    }
    /**
     * 根据字段查询
     * 查询全部数据后，使用Objects.equals按字段值过滤
     */
    public <T> List<T> queryByColumn(Class<T> cls, String column, Object value) {
        List<T> all = queryAll(cls);
        Field field = getColumnField(cls, column);
        if (field == null) {
            // An unknown column returns every row unfiltered rather than an empty list.
            return all;
        }
        List<T> result = new ArrayList<T>();
        for (T t : all) {
            // Objects.equals matches a null value against null fields and compares boxed types
            // strictly: a field value of Long 5 does not match an Integer 5 argument.
            if(Objects.equals(getFieldValue(field, t), value)) {
                result.add(t);
            }
        }
        return result;
    }
    /**
     * 根据主键进行查询
     */
    public <T> T queryByPrimaryKey(Class<T> cls, Object id) {
        Trace.beginSection("queryByPrimaryKey");
        try {
            return (T) mCache.queryByPrimaryKey(cls, id);
        } finally {
            Trace.endSection();
        }
    }
    /**
     * 根据条件查询
     */
    public <T> List<T> queryBySpecifyConditionNoCache(QueryBuilder<T> condition) {

        Trace.beginSection("queryBySpecifyConditionNoCache ");
        try {
            return mHelper.queryBySpecifyCondition(condition);
        } finally {
            Trace.endSection();
        }
    }
    /**
     * 存数据
     */
    public void save(Object object) {
        // The label falls back to "null", so a null object does not fail while building the
        // section name.
        Trace.beginSection("save: " + (object != null ? object.getClass().getSimpleName() : "null"));
        mCache.save(object, false);
        Trace.endSection();
    }
    /**
     * 存储多个
     */
    public <T> void saveAll(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            Trace.beginSection("saveAll");
        } else {
            // The trace label names the class of the first element; a null or empty collection
            // gets the plain label.
            Trace.beginSection("saveAll: " + collection.iterator().next().getClass().getSimpleName());
        }
        mCache.saveAll(collection, false);
        Trace.endSection();
    }
    /**
     * 同步存储多个类
     */
    public <T> boolean saveAllSync(Collection<T> collection) {
        Trace.beginSection("saveAllSync");
        try {
            return mCache.saveAll(collection, true);
        } finally {
            Trace.endSection();
        }
    }
    /**
     * 同步存储
     * */
    public boolean saveSync(Object object) {
        Trace.beginSection("saveSync");
        try {
            return mCache.save(object, true);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * 存数据-未使用缓存
     * 通过FutureCompat
     * */
    public boolean saveSyncNoCache(Object object) {
        Trace.beginSection("saveSync");
        try {
            // Skips mCache and blocks on get() until the helper's save task yields its result.
            return mHelper.save(object).get();
        } finally {
            Trace.endSection();
        }
    }

    /** 更新 */
    public void update(Object object) {

        Trace.beginSection("update: " + (object != null ? object.getClass().getSimpleName() : "null"));
        mCache.update(object, false);
        Trace.endSection();
    }

    /** 同步更新 */
    public boolean updateSync(Object object) {

        Trace.beginSection("updateSync");
        try {
            return mCache.update(object, true);
        } finally {
            Trace.endSection();
        }
    }
    /** 更新数据 - 不使用缓存 */
    public boolean updateSyncNoCache(Object object) {

        Trace.beginSection("updateSync");
        try {
            // Like saveSyncNoCache: bypasses mCache and waits on the helper's update result.
            return mHelper.update(object).get();
        } finally {
            Trace.endSection();
        }
    }
    /** 删除指定对象数组 - 缓存删除 */
    public <T> void deleteAll(Collection<T> collection) {
        // Overload of deleteAll(Class): removes the given entities through the cache instead of
        // every row of a class.
        mCache.deleteAll(collection);
    }
}
