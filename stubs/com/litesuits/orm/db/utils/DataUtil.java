// Stand-in for LiteOrm (com.litesuits.orm): converts between field values, SQLite column types and cursor rows.
package com.litesuits.orm.db.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.litesuits.orm.db.model.EntityTable;
import com.litesuits.orm.db.model.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Maps field types to SQLite column types and moves values both ways between model fields and
 * SQLite. Writing goes through toSQLValue, which turns a value into a Long, Double, String or
 * byte[] (booleans as 1 or 0, enums by name, dates as milliseconds from Date.getTime, anything
 * else Java-serialized); bind then puts that value on a statement. Reading goes through
 * injectDataToObject, which matches cursor columns to the table's properties by name, skips
 * unknown columns, leaves primitive fields unchanged on NULL and converts each value back by the
 * field's type.
 */
public class DataUtil {
    public static final String INTEGER = "INTEGER";
    public static final String REAL = "REAL";
    public static final String TEXT = "TEXT";
    public static final String BLOB = "BLOB";

    /** SQLite type a field of this class is stored as; null when it can't be stored. */
    public static String getSQLDataType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return TEXT;
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || Date.class.isAssignableFrom(type)) {
            return INTEGER;
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return REAL;
        }
        if (type == byte[].class || Serializable.class.isAssignableFrom(type)) {
            return BLOB;
        }
        return null;
    }

    /** Sets each cursor column that the table knows onto the entity's field. */
    public static void injectDataToObject(Cursor cursor, Object entity, EntityTable table) throws Exception {
        for (int i = 0, count = cursor.getColumnCount(); i < count; i++) {
            Property property = table.getProperty(cursor.getColumnName(i));
            if (property == null) {
                continue;
            }
            Class<?> type = property.field.getType();
            if (cursor.isNull(i)) {
                if (!type.isPrimitive()) {
                    FieldUtil.set(property.field, entity, null);
                }
                continue;
            }
            FieldUtil.set(property.field, entity, readValue(cursor, i, type));
        }
    }

    private static Object readValue(Cursor cursor, int i, Class<?> type) throws IOException, ClassNotFoundException {
        if (type == String.class) {
            return cursor.getString(i);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(i) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(i);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(i);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(i);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(i);
        } else if (type == char.class || type == Character.class) {
            String text = cursor.getString(i);
            return text.isEmpty() ? '\0' : text.charAt(0);
        } else if (type.isEnum()) {
            return enumValue(type, cursor.getString(i));
        } else if (Date.class.isAssignableFrom(type)) {
            return new Date(cursor.getLong(i));
        } else if (type == byte[].class) {
            return cursor.getBlob(i);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(i)))) {
            return in.readObject();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class type, String name) {
        return Enum.valueOf(type, name);
    }

    /** The value as SQLite stores it: Long, Double, String, byte[] or null. */
    public static Object toSQLValue(Object value) throws IOException {
        if (value == null || value instanceof String || value instanceof byte[]) {
            return value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Character) {
            return String.valueOf(value);
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    /** Binds a value made by toSQLValue to a statement parameter (1-based). */
    public static void bind(SQLiteStatement statement, int index, Object sqlValue) {
        if (sqlValue == null) {
            statement.bindNull(index);
        } else if (sqlValue instanceof Long) {
            statement.bindLong(index, (Long) sqlValue);
        } else if (sqlValue instanceof Double) {
            statement.bindDouble(index, (Double) sqlValue);
        } else if (sqlValue instanceof byte[]) {
            statement.bindBlob(index, (byte[]) sqlValue);
        } else {
            statement.bindString(index, sqlValue.toString());
        }
    }
}
