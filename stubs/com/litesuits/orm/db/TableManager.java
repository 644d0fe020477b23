// Stand-in for LiteOrm (com.litesuits.orm): reads a model class's annotations into an EntityTable and keeps one
// database's tables in step with them (creates a table on first use, adds columns a class gained).
package com.litesuits.orm.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.MapCollection;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.model.EntityTable;
import com.litesuits.orm.db.model.MapProperty;
import com.litesuits.orm.db.model.Primarykey;
import com.litesuits.orm.db.model.Property;
import com.litesuits.orm.db.utils.DataUtil;
import com.litesuits.orm.db.utils.FieldUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TableManager {
    private static final ConcurrentHashMap<Class<?>, EntityTable> sEntityTables = new ConcurrentHashMap<>();

    /** Tables of this database already checked against their class. */
    private final Set<String> mCheckedTables = ConcurrentHashMap.newKeySet();

    /**
     * The table a model class declares: @Table names it (else the class name), the @PrimaryKey field
     * is the key, every other stored field a column (@Column names it, else the field name), and a
     * @Mapping field holds rows of its element class.
     */
    public static EntityTable getTable(Class<?> claxx) {
        EntityTable table = sEntityTables.get(claxx);
        if (table != null) {
            return table;
        }
        table = new EntityTable();
        table.claxx = claxx;
        Table tableAnnotation = claxx.getAnnotation(Table.class);
        table.name = tableAnnotation != null ? tableAnnotation.value() : claxx.getName().replace('.', '_');
        for (Field field : FieldUtil.getAllDeclaredFields(claxx)) {
            if (FieldUtil.isInvalid(field)) {
                continue;
            }
            Column column = field.getAnnotation(Column.class);
            String columnName = column != null && !column.value().isEmpty() ? column.value() : field.getName();
            if (field.getAnnotation(Mapping.class) != null) {
                MapCollection collection = field.getAnnotation(MapCollection.class);
                table.mappingList.add(new MapProperty(columnName, field, elementClass(field),
                        collection != null ? collection.value() : ArrayList.class));
                continue;
            }
            PrimaryKey primaryKey = field.getAnnotation(PrimaryKey.class);
            if (primaryKey != null) {
                table.key = new Primarykey(columnName, field, primaryKey.value());
            } else if (DataUtil.getSQLDataType(field.getType()) != null) {
                table.pmap.put(columnName, new Property(columnName, field));
            }
        }
        if (table.key == null) {
            throw new IllegalArgumentException("no @PrimaryKey field in " + claxx);
        }
        sEntityTables.put(claxx, table);
        return table;
    }

    private static Class<?> elementClass(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType && Collection.class.isAssignableFrom(field.getType())) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (element instanceof Class) {
                return (Class<?>) element;
            }
        }
        throw new IllegalArgumentException("@Mapping needs a collection of a model class: " + field);
    }

    /** Name of the table that pairs owner keys with the keys of their mapped rows. */
    public static String getMapTableName(EntityTable owner, EntityTable element) {
        return "mapping_" + owner.name + "_" + element.name;
    }

    /** Makes the table if it is missing, or adds the columns its class declares beyond the stored ones. */
    public void checkOrCreateTable(SQLiteDatabase db, EntityTable table) {
        if (mCheckedTables.contains(table.name)) {
            return;
        }
        // The database's own lock (a transaction) keeps two threads from changing one table at once;
        // a lock of this object could wait on a thread that holds the database in a transaction and
        // waits for this object.
        db.beginTransaction();
        try {
            if (!mCheckedTables.contains(table.name)) {
                createOrAlterTable(db, table);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createOrAlterTable(SQLiteDatabase db, EntityTable table) {
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table.name + "\")", null)) {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        }
        if (existing.isEmpty()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (\"")
                    .append(table.key.column).append("\" ");
            if (table.key.isAssignedBySystem()) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else {
                sql.append(DataUtil.getSQLDataType(table.key.field.getType())).append(" PRIMARY KEY");
            }
            for (Property property : table.pmap.values()) {
                sql.append(", \"").append(property.column).append("\" ")
                        .append(DataUtil.getSQLDataType(property.field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        } else {
            for (Property property : table.pmap.values()) {
                if (!existing.contains(property.column)) {
                    db.execSQL("ALTER TABLE \"" + table.name + "\" ADD COLUMN \"" + property.column + "\" "
                            + DataUtil.getSQLDataType(property.field.getType()));
                }
            }
        }
        for (MapProperty mapping : table.mappingList) {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + getMapTableName(table, getTable(mapping.elementClass))
                    + "\" (owner_key TEXT, element_key TEXT)");
        }
        mCheckedTables.add(table.name);
    }

    public synchronized void dropTable(SQLiteDatabase db, EntityTable table) {
        db.execSQL("DROP TABLE IF EXISTS \"" + table.name + "\"");
        for (MapProperty mapping : table.mappingList) {
            db.execSQL("DROP TABLE IF EXISTS \"" + getMapTableName(table, getTable(mapping.elementClass)) + "\"");
        }
        mCheckedTables.remove(table.name);
    }
}
