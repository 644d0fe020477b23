package com.xiaomi.appuniverse.util.reflect;

/**
 * Builds JNI type signatures ("I", "Ljava/lang/String;", "(IJ)V"), the form in which the reflection
 * helpers name field types and method parameter lists.
 */
public class ReflectUtilsForMiui {

    public static String getSignature(Class<?> type) {
        if (type == void.class) {
            return "V";
        } else if (type == boolean.class) {
            return "Z";
        } else if (type == byte.class) {
            return "B";
        } else if (type == char.class) {
            return "C";
        } else if (type == short.class) {
            return "S";
        } else if (type == int.class) {
            return "I";
        } else if (type == long.class) {
            return "J";
        } else if (type == float.class) {
            return "F";
        } else if (type == double.class) {
            return "D";
        } else if (type.isArray()) {
            return type.getName().replace('.', '/');
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }

    /**
     * A method signature: getSignature(new Class[]{int.class, String.class}, void.class) gives
     * "(ILjava/lang/String;)V". A null parameter array means no parameters.
     */
    public static String getSignature(Class<?>[] parameterTypes, Class<?> returnType) {
        StringBuilder signature = new StringBuilder("(");
        if (parameterTypes != null) {
            for (Class<?> parameterType : parameterTypes) {
                signature.append(getSignature(parameterType));
            }
        }
        return signature.append(')').append(getSignature(returnType)).toString();
    }
}
