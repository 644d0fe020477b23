// Stand-in for LiteOrm (com.litesuits.orm), which no registry serves: stores, reads, updates and deletes the
// annotated model classes in one SQLite file. A cascade instance also keeps the rows of @Mapping fields.
package com.litesuits.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.TableManager;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.EntityTable;
import com.litesuits.orm.db.model.MapProperty;
import com.litesuits.orm.db.model.Property;
import com.litesuits.orm.db.utils.DataUtil;
import com.litesuits.orm.db.utils.FieldUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LiteOrm {
    private static final String TAG = "LiteOrm";

    private final DataBaseConfig mConfig;
    private final SQLiteHelper mHelper;
    private final TableManager mTableManager = new TableManager();
    private final boolean mCascade;

    private LiteOrm(DataBaseConfig config, boolean cascade) {
        mConfig = config;
        mHelper = new SQLiteHelper(config);
        mCascade = cascade;
    }

    /** Stores the plain columns only; @Mapping fields are left alone. */
    public static LiteOrm newSingleInstance(DataBaseConfig config) {
        return new LiteOrm(config, false);
    }

    /** Also saves, reads and deletes the rows that @Mapping fields hold. */
    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        return new LiteOrm(config, true);
    }

    public SQLiteDatabase openOrCreateDatabase() {
        return mHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return mHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return mHelper.getWritableDatabase();
    }

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<>(claxx));
    }

    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        SQLiteDatabase db = getReadableDatabase();
        EntityTable table = checkTable(db, builder.getQueryClass());
        return queryRows(db, table, builder.createSql(), toStringArgs(builder.getWhereArgs()));
    }

    /**
     * Inserts the entity, or replaces the row with its key; returns the row id, or -1 when a field
     * holds a value that can't be stored (such as a set of listeners), as the library leaves it unsaved.
     */
    public long save(Object entity) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long rowId = saveEntity(db, entity);
            db.setTransactionSuccessful();
            return rowId;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "not saved: " + entity.getClass().getName(), e);
            return -1;
        } finally {
            db.endTransaction();
        }
    }

    /** Saves every entity in one transaction; returns how many were saved. */
    public <T> int save(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (T entity : collection) {
                saveEntity(db, entity);
            }
            db.setTransactionSuccessful();
            return collection.size();
        } finally {
            db.endTransaction();
        }
    }

    /** Rewrites the row with the entity's key; returns the number of rows changed. */
    public int update(Object entity) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            EntityTable table = checkTable(db, entity.getClass());
            StringBuilder sql = new StringBuilder("UPDATE \"").append(table.name).append("\" SET ");
            List<Object> values = new ArrayList<>();
            for (Property property : table.pmap.values()) {
                sql.append(values.isEmpty() ? "\"" : ", \"").append(property.column).append("\" = ?");
                values.add(sqlValue(property, entity));
            }
            if (values.isEmpty()) {
                db.setTransactionSuccessful();
                return 0;
            }
            sql.append(" WHERE \"").append(table.key.column).append("\" = ?");
            values.add(sqlValue(table.key, entity));
            int count = executeUpdateDelete(db, sql.toString(), values.toArray());
            if (mCascade && count > 0) {
                saveMappings(db, table, entity);
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the row with the entity's key (and, cascading, its mapped rows). */
    public int delete(Object entity) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int count = deleteEntity(db, entity);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    public <T> int delete(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int count = 0;
            for (T entity : collection) {
                count += deleteEntity(db, entity);
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes every row of the class's table. */
    public <T> int delete(Class<T> claxx) {
        return deleteAll(claxx);
    }

    public <T> int deleteAll(Class<T> claxx) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            EntityTable table = checkTable(db, claxx);
            if (mCascade) {
                for (MapProperty mapping : table.mappingList) {
                    EntityTable element = checkTable(db, mapping.elementClass);
                    String mapTable = TableManager.getMapTableName(table, element);
                    executeUpdateDelete(db, "DELETE FROM \"" + element.name + "\" WHERE \"" + element.key.column
                            + "\" IN (SELECT element_key FROM \"" + mapTable + "\")", new Object[0]);
                    executeUpdateDelete(db, "DELETE FROM \"" + mapTable + "\"", new Object[0]);
                }
            }
            int count = executeUpdateDelete(db, "DELETE FROM \"" + table.name + "\"", new Object[0]);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the rows the clause matches. */
    public int delete(WhereBuilder<?> where) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            EntityTable table = checkTable(db, where.getTableClass());
            int count;
            if (mCascade && !table.mappingList.isEmpty()) {
                count = 0;
                for (Object entity : queryRows(db, table, "SELECT * FROM \"" + table.name + "\""
                        + where.createWhereString(), toStringArgs(where.getWhereArgs()))) {
                    count += deleteEntity(db, entity);
                }
            } else {
                count = executeUpdateDelete(db, "DELETE FROM \"" + table.name + "\"" + where.createWhereString(),
                        where.getWhereArgs());
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    public boolean dropTable(Class<?> claxx) {
        mTableManager.dropTable(getWritableDatabase(), TableManager.getTable(claxx));
        return true;
    }

    private EntityTable checkTable(SQLiteDatabase db, Class<?> claxx) {
        EntityTable table = TableManager.getTable(claxx);
        mTableManager.checkOrCreateTable(db, table);
        return table;
    }

    private long saveEntity(SQLiteDatabase db, Object entity) {
        EntityTable table = checkTable(db, entity.getClass());
        Object key = sqlValue(table.key, entity);
        // A system-assigned key that is still unset (0 or null) is left to SQLite.
        boolean newAutoKey = table.key.isAssignedBySystem() && (key == null || Long.valueOf(0L).equals(key));
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (!newAutoKey) {
            columns.add(table.key.column);
            values.add(key);
        }
        for (Property property : table.pmap.values()) {
            columns.add(property.column);
            values.add(sqlValue(property, entity));
        }
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO \"").append(table.name).append("\" (");
        StringBuilder holders = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "\"" : ", \"").append(columns.get(i)).append('"');
            holders.append(i == 0 ? "?" : ", ?");
        }
        String insert = columns.isEmpty()
                ? "INSERT INTO \"" + table.name + "\" DEFAULT VALUES"
                : sql.append(") VALUES (").append(holders).append(')').toString();
        log(insert);
        long rowId;
        try (SQLiteStatement statement = db.compileStatement(insert)) {
            for (int i = 0; i < values.size(); i++) {
                DataUtil.bind(statement, i + 1, values.get(i));
            }
            rowId = statement.executeInsert();
        }
        if (newAutoKey && rowId != -1) {
            setKey(table, entity, rowId);
        }
        if (mCascade) {
            saveMappings(db, table, entity);
        }
        return rowId;
    }

    /** Saves the elements of each @Mapping field and records which of them belong to the entity. */
    private void saveMappings(SQLiteDatabase db, EntityTable table, Object entity) {
        for (MapProperty mapping : table.mappingList) {
            EntityTable element = checkTable(db, mapping.elementClass);
            String mapTable = TableManager.getMapTableName(table, element);
            String ownerKey = String.valueOf(sqlValue(table.key, entity));
            executeUpdateDelete(db, "DELETE FROM \"" + mapTable + "\" WHERE owner_key = ?", new Object[]{ownerKey});
            Collection<?> elements = (Collection<?>) fieldValue(mapping, entity);
            if (elements == null) {
                continue;
            }
            for (Object child : elements) {
                saveEntity(db, child);
                executeUpdateDelete(db, "INSERT INTO \"" + mapTable + "\" (owner_key, element_key) VALUES (?, ?)",
                        new Object[]{ownerKey, String.valueOf(sqlValue(element.key, child))});
            }
        }
    }

    private int deleteEntity(SQLiteDatabase db, Object entity) {
        EntityTable table = checkTable(db, entity.getClass());
        Object key = sqlValue(table.key, entity);
        if (mCascade) {
            for (MapProperty mapping : table.mappingList) {
                EntityTable element = checkTable(db, mapping.elementClass);
                String mapTable = TableManager.getMapTableName(table, element);
                Object[] ownerKey = {String.valueOf(key)};
                executeUpdateDelete(db, "DELETE FROM \"" + element.name + "\" WHERE \"" + element.key.column
                        + "\" IN (SELECT element_key FROM \"" + mapTable + "\" WHERE owner_key = ?)", ownerKey);
                executeUpdateDelete(db, "DELETE FROM \"" + mapTable + "\" WHERE owner_key = ?", ownerKey);
            }
        }
        return executeUpdateDelete(db, "DELETE FROM \"" + table.name + "\" WHERE \"" + table.key.column + "\" = ?",
                new Object[]{key});
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> queryRows(SQLiteDatabase db, EntityTable table, String sql, String[] args) {
        log(sql);
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            Constructor<?> constructor = table.claxx.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object entity = constructor.newInstance();
                DataUtil.injectDataToObject(cursor, entity, table);
                list.add((T) entity);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("can't read " + table.claxx + " from " + table.name, e);
        }
        if (mCascade) {
            for (Object entity : list) {
                queryMappings(db, table, entity);
            }
        }
        return list;
    }

    /** Fills each @Mapping field with the rows recorded for the entity, in the order they were saved. */
    private void queryMappings(SQLiteDatabase db, EntityTable table, Object entity) {
        for (MapProperty mapping : table.mappingList) {
            EntityTable element = checkTable(db, mapping.elementClass);
            String mapTable = TableManager.getMapTableName(table, element);
            ArrayList<Object> children = queryRows(db, element, "SELECT e.* FROM \"" + element.name + "\" e JOIN \""
                    + mapTable + "\" m ON e.\"" + element.key.column + "\" = m.element_key WHERE m.owner_key = ?"
                    + " ORDER BY m.rowid", new String[]{String.valueOf(sqlValue(table.key, entity))});
            try {
                @SuppressWarnings("unchecked")
                Collection<Object> collection = mapping.collectionClass.getDeclaredConstructor().newInstance();
                collection.addAll(children);
                FieldUtil.set(mapping.field, entity, collection);
            } catch (Exception e) {
                throw new IllegalStateException("can't fill " + mapping.field, e);
            }
        }
    }

    private int executeUpdateDelete(SQLiteDatabase db, String sql, Object[] args) {
        log(sql);
        try (SQLiteStatement statement = db.compileStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                DataUtil.bind(statement, i + 1, toSQLValue(args[i]));
            }
            return statement.executeUpdateDelete();
        }
    }

    private static Object fieldValue(Property property, Object entity) {
        try {
            return FieldUtil.get(property.field, entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object sqlValue(Property property, Object entity) {
        return toSQLValue(fieldValue(property, entity));
    }

    private static Object toSQLValue(Object value) {
        try {
            return DataUtil.toSQLValue(value);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("can't store " + value, e);
        }
    }

    private static String[] toStringArgs(Object[] args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = toSQLValue(args[i]);
            strings[i] = value == null ? null : String.valueOf(value);
        }
        return strings;
    }

    private static void setKey(EntityTable table, Object entity, long rowId) {
        Class<?> type = table.key.field.getType();
        Object id;
        if (type == int.class || type == Integer.class) {
            id = (int) rowId;
        } else if (type == long.class || type == Long.class) {
            id = rowId;
        } else if (type == String.class) {
            id = String.valueOf(rowId);
        } else {
            return;
        }
        try {
            FieldUtil.set(table.key.field, entity, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String sql) {
        if (mConfig.debugged) {
            Log.d(TAG, sql);
        }
    }
}
