// Stand-in for LiteOrm (com.litesuits.orm): field reflection for the model classes.
package com.litesuits.orm.db.utils;

import com.litesuits.orm.db.annotation.Ignore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class FieldUtil {

    /** Every field the class and its superclasses declare, superclass fields first. */
    public static List<Field> getAllDeclaredFields(Class<?> claxx) {
        ArrayList<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** Static, final, compiler-made and ignored fields are never stored. */
    public static boolean isInvalid(Field field) {
        int modifiers = field.getModifiers();
        return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers)
                || field.isSynthetic() || field.getAnnotation(Ignore.class) != null;
    }

    public static Object get(Field field, Object entity) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(entity);
    }

    public static void set(Field field, Object entity, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(entity, value);
    }
}
