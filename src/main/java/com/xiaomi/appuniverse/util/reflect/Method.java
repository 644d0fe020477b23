package com.xiaomi.appuniverse.util.reflect;

/**
 * A method found by name and JNI signature, made accessible, so it can be called whatever its
 * visibility. A failing call throws a RuntimeException carrying the cause.
 */
public class Method {
    private final java.lang.reflect.Method mMethod;

    private Method(java.lang.reflect.Method method) {
        method.setAccessible(true);
        mMethod = method;
    }

    /**
     * Looks on the class and then on its superclasses for a method with this name, parameter
     * types and return type.
     */
    public static Method of(Class<?> clazz, String name, String signature) throws NoSuchMethodException {
        Class<?>[] parameterTypes;
        Class<?> returnType;
        try {
            parameterTypes = ReflectTool.parseTypesFromSignature(signature);
            returnType = ReflectTool.parseReturnType(signature);
        } catch (ClassNotFoundException | RuntimeException e) {
            throw new NoSuchMethodException(name + signature + ": " + e.getMessage());
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method method = c.getDeclaredMethod(name, parameterTypes);
                if (method.getReturnType() == returnType) {
                    return new Method(method);
                }
            } catch (NoSuchMethodException e) {
                // go on with the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name + signature);
    }

    /**
     * Only a method declared on the class itself is found.
     */
    public static Method ofDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return new Method(clazz.getDeclaredMethod(name, parameterTypes));
    }

    /**
     * clazz names the class the method was looked up on; object is ignored for a static method.
     */
    public void invoke(Class<?> clazz, Object object, Object... args) {
        invokeObject(clazz, object, args);
    }

    public Object invokeObject(Class<?> clazz, Object object, Object... args) {
        try {
            return mMethod.invoke(object, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(clazz.getName() + "." + mMethod.getName() + " threw", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(clazz.getName() + "." + mMethod.getName() + " not accessible", e);
        }
    }
}
