/*
 * Keeps an in-memory copy of each entity table and passes every change on to DbHelper, so reads
 * are served from memory while writes are queued for the database. A TableCache for each class is
 * created on first use, filled once from DbHelper.queryAll, and then kept in step by save, update
 * and delete. Each of these changes the cache and enqueues the matching database write while
 * holding that cache's monitor. Tables with an auto-increment key are held as a list matched by
 * equals. Classes marked LruCache(true) use a 100-entry DbLruCache whose evictions also delete the
 * row, and the rest use a map keyed by primary key. Writes return the DbHelper future's value when
 * sync is true, and true at once otherwise.
 */
package com.xiaomi.appuniverse.common.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Trace;

import com.litesuits.orm.db.enums.AssignType;
import com.litesuits.orm.db.model.EntityTable;
import com.litesuits.orm.db.utils.FieldUtil;
import com.xiaomi.appuniverse.common.db.util.ExceptionUtils;
import com.xiaomi.appuniverse.common.compat.FutureTaskCompat;
import com.xiaomi.appuniverse.common.network.proxy.LruCache;
import com.xiaomi.appuniverse.util.Log;

import com.litesuits.orm.db.annotation.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DbCache {
    private static final String TAG = "DbCache";
    /**
     * One TableCache per entity class; a concurrent map lets the unlocked first lookup in
     * getTableCache run alongside puts made under the map's monitor.
     */
    private final Map<Class, TableCache> mDbCache = new ConcurrentHashMap<>();
    private final DbHelper mDbHelper;

    /**
     * The constructor resolves the ORM table, the primary-key field and the key assignment type
     * once per class. Subclasses do no locking of their own; DbCache holds the instance's monitor
     * around each call.
     */
    private static abstract class TableCache {
        protected Class mClazz;
        protected Field mPrimaryKeyField;
        protected EntityTable mTable;
        protected boolean mIsPrimaryKeyAutoIncrement;
        /**
         * Set only after the table has been loaded from the database; volatile so the unlocked
         * check in getTableCache sees a finished load.
         */
        public volatile boolean isInited = false;

        public abstract void add(Object entity);

        public abstract void update(Object entity);

        public abstract void remove(Object entity);

        public abstract void clear();

        public abstract Collection<Object> getAll();

        public abstract Object getByPrimaryKey(Object key);

        public void addAll(Collection<?> list) {
            for (Object entity : list) {
                add(entity);
            }
        }

        public void removeAll(Collection<?> list) {
            for (Object entity : list) {
                remove(entity);
            }
        }

        /**
         * The field value read here is the map key in both keyed caches.
         */
        protected Object getPrimaryKeyObject(Object entity) {
            return Db.getFieldValue(mPrimaryKeyField, entity);
        }

        public TableCache(Class clazz) {
            this.mClazz = clazz;
            this.mTable = com.litesuits.orm.db.TableManager.getTable(clazz);
            this.mPrimaryKeyField = Db.getPrimaryKeyField(clazz);
            this.mIsPrimaryKeyAutoIncrement = DbCache.isPrimaryKeyAutoIncrement(clazz);
        }
    }

    /**
     * Chosen when the key is AUTO_INCREMENT: entities are kept in a list and matched by equals
     * rather than by key value.
     */
    private static class TableCacheWithAutoIncrementKey extends TableCache {
        private List<Object> mValues;

        @Override
        public List<Object> getAll() {
            // Returns the live list; DbCache copies it under the lock before handing it out.
            return mValues;
        }

        @Override
        public void add(Object entity) {
            boolean hasReplace = false;
            // Every element equal to the entity is replaced, not just the first, and the entity is
            // appended only when none matches. Example: [a, b] plus b2 with b.equals(b2) gives [a,
            // b2]; then adding c gives [a, b2, c].
            for (int i = 0; i < mValues.size(); i++) {
                if (mValues.get(i).equals(entity)) {
                    mValues.set(i, entity);
                    hasReplace = true;
                }
            }
            if (!hasReplace) {
                mValues.add(entity);
            }
        }

        @Override
        public void update(Object entity) {
            // Unlike add, an entity with no equal element is not inserted.
            for (int i = 0; i < mValues.size(); i++) {
                if (mValues.get(i).equals(entity)) {
                    mValues.set(i, entity);
                }
            }
        }

        @Override
        public void remove(Object entity) {
            // List.remove(Object) drops only the first equal element.
            mValues.remove(entity);
        }

        @Override
        public void clear() {
            mValues.clear();
        }

        @Override
        public Object getByPrimaryKey(Object key) {
            // Lookup by key isn't supported for this table kind; the misuse goes to ExceptionUtils
            // and the caller gets null.
            ExceptionUtils.throwExceptionIfDebug("Auto increment key cannot be queried", "class: " + mClazz);
            return null;
        }

        public TableCacheWithAutoIncrementKey(Class clazz) {
            super(clazz);
            mValues = new ArrayList<>();
        }
    }


    /**
     * Chosen for a non-auto-increment key without LruCache(true). The LinkedHashMap keeps
     * first-insertion order, and putting an existing key again replaces the value without moving
     * it.
     */
    private static class TableCacheWithPrimaryKey extends TableCache {
        private Map<Object, Object> mMap;

        @Override
        public void add(Object entity) {
            // add and update both upsert by key, so saving an entity whose key is already cached
            // replaces the cached one.
            mMap.put(getPrimaryKeyObject(entity), entity);
        }

        @Override
        public void update(Object entity) {
            mMap.put(getPrimaryKeyObject(entity), entity);
        }

        @Override
        public void remove(Object entity) {
            if (!mIsPrimaryKeyAutoIncrement) {
                mMap.remove(getPrimaryKeyObject(entity));
            }
        }

        @Override
        public void clear() {
            mMap.clear();
        }

        @Override
        public Collection<Object> getAll() {
            // Live view of the map's values; DbCache copies it before returning.
            return mMap.values();
        }

        @Override
        public Object getByPrimaryKey(Object key) {
            return mMap.get(key);
        }

        public TableCacheWithPrimaryKey(Class clazz) {
            super(clazz);
            mMap = new LinkedHashMap<>();
        }
    }

    /**
     * Keyed cache bounded by DbLruCache, where replacement, removal and eviction also pass through
     * entryRemoved, which enqueues a delete of the old row.
     */
    private static class TableLruCacheWithPrimaryKey extends TableCache {
        private DbLruCache mDbLruCache;

        @Override
        public void add(Object entity) {
            // Replacing an existing key makes LruCache call entryRemoved with the old value, so a
            // delete of the old row is enqueued before the caller's own save or update.
            mDbLruCache.putCached(getPrimaryKeyObject(entity), entity);
        }

        @Override
        public void update(Object entity) {
            mDbLruCache.putCached(getPrimaryKeyObject(entity), entity);
        }

        @Override
        public void remove(Object entity) {
            if (!mIsPrimaryKeyAutoIncrement) {
                mDbLruCache.removeCached(getPrimaryKeyObject(entity));
            }
        }

        @Override
        public void clear() {
            mDbLruCache.clear();
        }

        @Override
        public Collection<Object> getAll() {
            return mDbLruCache.getAll();
        }

        @Override
        public Object getByPrimaryKey(Object key) {
            // A hit also runs reorder, which queues a delete and then a save of the entity.
            return mDbLruCache.getCached(key);
        }

        public TableLruCacheWithPrimaryKey(Class clazz, DbLruCache dbLruCache) {
            super(clazz);
            mDbLruCache = dbLruCache;
        }
    }

    /**
     * sizeOf is not overridden, so each entry counts as 1 and maxSize is an entry count.
     */
    public static class DbLruCache extends android.util.LruCache<Object, Object> {

        private final WeakReference<DbHelper> mDbHelper;

        public DbLruCache(int maxSize, DbHelper dbHelper) {
            super(maxSize);
            this.mDbHelper = new WeakReference<>(dbHelper);
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            DbHelper dbHelper = this.mDbHelper.get();
            if (dbHelper != null && oldValue != null) {
                if (Log.sEnableDebug) {
                    Log.d(TAG, "delete, key: " + key + ", oldValue: " + oldValue);
                }
                dbHelper.delete(oldValue);
            }
        }

        public void putCached(Object key, Object value) {
            super.put(key, value);
        }

        public Object getCached(Object key) {
            // LruCache.get marks the key most recently used; on a miss it returns null and reorder
            // does nothing.
            Object entity = super.get(key);
            reorder(entity);
            return entity;
        }

        public void removeCached(Object key) {
            super.remove(key);
        }

        // Deletes and re-saves the row so its storage order follows the access order
        public void reorder(Object entity) {
            DbHelper dbHelper = this.mDbHelper.get();
            if (dbHelper != null && entity != null) {
                dbHelper.delete(entity);
                dbHelper.save(entity);
            }
        }

        public Collection<Object> getAll() {
            // snapshot() copies the entries in order from least to most recently used, so later
            // cache operations don't change the returned collection.
            return snapshot().values();
        }

        public void clear() {
            // evictAll removes each entry through entryRemoved, so clearing this cache also
            // enqueues a delete for every cached row.
            evictAll();
        }
    }

    /**
     * Fields for which FieldUtil.isInvalid returns true are skipped, and the first remaining field annotated with
     * PrimaryKey decides. No such field gives false.
     */
    protected static boolean isPrimaryKeyAutoIncrement(Class clazz) {
        for (Field field : FieldUtil.getAllDeclaredFields(clazz)) {
            if (FieldUtil.isInvalid(field)) {
                continue;
            }

            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            if (key != null) {
                return key.value() == AssignType.AUTO_INCREMENT;
            }
        }
        return false;
    }

    /**
     * Example: an AUTO_INCREMENT key gets the list cache even when LruCache(true) is present; a
     * plain key with LruCache(true) gets a 100-entry LRU; a plain key without it gets the
     * unbounded map.
     */
    private TableCache newTableCache(Class clazz) {
        if (isPrimaryKeyAutoIncrement(clazz)) {
            return new TableCacheWithAutoIncrementKey(clazz);
        } else {
            LruCache annotation = (LruCache) clazz.getAnnotation(LruCache.class);
            if (annotation != null && annotation.value()) {
                DbLruCache dbLruCache = new DbLruCache(100, mDbHelper);
                return new TableLruCacheWithPrimaryKey(clazz, dbLruCache);
            } else {
                return new TableCacheWithPrimaryKey(clazz);
            }
        }
    }

    DbCache(DbHelper dbHelper) {
        this.mDbHelper = dbHelper;
    }

    /**
     * Forces creation and the initial database load now rather than at the first query.
     */
    public void initTable(Class clazz) {
        getTableCache(clazz);
    }

    /**
     * Double-checked twice: the TableCache is created under the map's monitor, then loaded under
     * its own monitor. Reads and writes take that same monitor, so they block until the table is
     * filled rather than seeing a partial cache.
     */
    private TableCache getTableCache(Class clazz) {
        TableCache cache = mDbCache.get(clazz);
        if (cache == null) {
            synchronized (mDbCache) {
                cache = mDbCache.get(clazz);
                if (cache == null) {
                    cache = newTableCache(clazz);
                    mDbCache.put(clazz, cache);
                }
            }
        }
        if (!cache.isInited) {
            synchronized (cache) {
                if (!cache.isInited) {
                    Trace.beginSection("init TableCache: " + clazz.getSimpleName());
                    // Debug builds log a stack trace when this blocking load runs on the main
                    // thread.
                    if (Log.sEnableDebug && Looper.myLooper() == Looper.getMainLooper()) {
                        Log.w(TAG, "init TableCache in main thread: " + clazz.getSimpleName(), new Exception());
                    }
                    // Reads synchronously on this thread. When the read fails DbHelper returns an
                    // empty list, and the table is then marked initialized with no entries. For an
                    // LRU table holding more than 100 rows, adding them evicts the oldest, which
                    // enqueues deletes for those rows.
                    List<Object> allObjects = mDbHelper.queryAll(clazz);
                    cache.addAll(allObjects);
                    // Set last, so another thread's unlocked check can't skip a load that is still
                    // running.
                    cache.isInited = true;
                    Trace.endSection();
                }
            }
        }
        return cache;
    }

    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase();
    }

    public List<Object> queryAll(Class clazz) {
        TableCache tableCache = getTableCache(clazz);
        synchronized (tableCache) {
            // Copied under the lock, so the caller holds a snapshot that later writes won't
            // change.
            return new ArrayList<>(tableCache.getAll());
        }
    }

    public Object queryByPrimaryKey(Class<?> clazz, Object key) {
        TableCache tableCache = getTableCache(clazz);
        synchronized (tableCache) {
            return tableCache.getByPrimaryKey(key);
        }
    }

    public boolean update(Object entity, boolean sync) {
        if (entity == null) {
            return false;
        }
        TableCache tableCache = getTableCache(entity.getClass());
        FutureTaskCompat<Boolean> future;
        // The cache change and the enqueue happen under one monitor, so threads writing the same
        // table enqueue database writes in the order they changed the cache.
        synchronized (tableCache) {
            tableCache.update(entity);
            future = mDbHelper.update(entity);
        }

        // With sync the result is future.get(), the outcome the database thread reports for this
        // write; otherwise true means only that the cache changed and the write was queued.
        if (sync) {
            return future.get().booleanValue();
        } else {
            return true;
        }
    }

    public boolean save(Object entity, boolean sync) {
        if (entity == null) {
            return false;
        }
        TableCache tableCache = getTableCache(entity.getClass());
        FutureTaskCompat<Boolean> future;
        synchronized (tableCache) {
            tableCache.add(entity);
            future = mDbHelper.save(entity);
        }
        if (sync) {
            return future.get().booleanValue();
        } else {
            return true;
        }
    }

    public boolean delete(Object entity, boolean sync) {
        if (entity == null) {
            return false;
        }
        TableCache tableCache = getTableCache(entity.getClass());
        FutureTaskCompat<Boolean> future;
        synchronized (tableCache) {
            // Keyed caches find the entity by its key value, so any instance with the same key
            // removes the cached one; on an LRU table this removal also enqueues a delete through
            // entryRemoved.
            tableCache.remove(entity);
            future = mDbHelper.delete(entity);
        }
        if (sync) {
            return future.get().booleanValue();
        } else {
            return true;
        }
    }

    public boolean saveAll(Collection<?> list, boolean sync) {
        // A null or empty list returns false without touching the cache.
        if (list == null || list.isEmpty()) {
            return false;
        }
        // The table is chosen from the first element's class, so each element must belong to that
        // class.
        TableCache tableCache = getTableCache(list.iterator().next().getClass());
        FutureTaskCompat<Boolean> future;
        synchronized (tableCache) {
            // Entities are cached one by one but written as a single save operation, so one future
            // covers the whole list.
            tableCache.addAll(list);
            future = mDbHelper.saveAll(list);
        }
        if (sync) {
            return future.get();
        } else {
            return true;
        }
    }

    public void deleteAll(Collection<?> list) {
        if (list == null || list.isEmpty())
            return;
        TableCache tableCache = getTableCache(list.iterator().next().getClass());
        synchronized (tableCache) {
            for (Object entity : list) {
                tableCache.remove(entity);
            }
            tableCache.removeAll(list);
            // The returned future is not kept, so this call never waits on the database.
            mDbHelper.deleteAll(list);
        }
    }

    public void deleteAll(Class<?> clazz) {
        TableCache tableCache = getTableCache(clazz);
        synchronized (tableCache) {
            // Clears the in-memory table, then queues a delete of every row of the class.
            tableCache.clear();
            mDbHelper.deleteAll(clazz);
        }
    }

    public void deleteByPrimaryKey(Class<?> clazz, Object key) {
        if (key == null) {
            return;
        }
        TableCache cache = getTableCache(clazz);
        synchronized (cache) {
            // Only a cached entity can be deleted here; a key not in the cache writes nothing. The
            // auto-increment table returns null from getByPrimaryKey, so the call does nothing for
            // it.
            Object entity = cache.getByPrimaryKey(key);
            if (entity == null) {
                return;
            }
            cache.remove(entity);
            mDbHelper.delete(entity);
        }
    }

}
