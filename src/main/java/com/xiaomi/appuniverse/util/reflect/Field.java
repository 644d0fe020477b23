package com.xiaomi.appuniverse.util.reflect;

/**
 * A field found by name and JNI type signature, made accessible. A failing read throws a
 * RuntimeException carrying the cause.
 */
public class Field {
    private final java.lang.reflect.Field mField;

    private Field(java.lang.reflect.Field field) {
        field.setAccessible(true);
        mField = field;
    }

    /**
     * Looks on the class and then on its superclasses for a field with this name and type.
     */
    public static Field of(Class<?> clazz, String name, String signature) throws NoSuchFieldException {
        Class<?> type;
        try {
            type = ReflectTool.parseType(signature);
        } catch (ClassNotFoundException | RuntimeException e) {
            throw new NoSuchFieldException(name + " " + signature + ": " + e.getMessage());
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                if (field.getType() == type) {
                    return new Field(field);
                }
            } catch (NoSuchFieldException e) {
                // go on with the superclass
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "." + name + " " + signature);
    }

    /**
     * object is ignored for a static field.
     */
    public Object get(Object object) {
        try {
            return mField.get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(mField.getName() + " not accessible", e);
        }
    }

    public int getInt(Object object) {
        try {
            return mField.getInt(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(mField.getName() + " not accessible", e);
        }
    }
}
