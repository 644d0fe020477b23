/*
 * Turns JNI signature text into Class objects for the Field and Method lookups.
 * parseTypesFromSignature walks the text between '(' and the first ')', using endOfType to find
 * where each type ends and parseType to load it. parseReturnType hands parseType whatever follows
 * that ')'. Primitive letters map straight to primitive classes, while array and class names are
 * loaded with Class.forName after slashes become dots.
 */
package com.xiaomi.appuniverse.util.reflect;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads JNI type signatures back into classes.
 */
public class ReflectTool {

    /**
     * The parameter types of a method signature: "(I[JLjava/lang/String;)V" gives
     * {int, long[], String}. Throws ClassNotFoundException for a class that can't be loaded and
     * IllegalArgumentException for text that isn't a method signature.
     */
    public static Class<?>[] parseTypesFromSignature(String signature) throws ClassNotFoundException {
        if (signature == null || !signature.startsWith("(") || signature.indexOf(')') < 0) {
            throw new IllegalArgumentException("not a method signature: " + signature);
        }
        List<Class<?>> types = new ArrayList<>();
        int end = signature.indexOf(')');
        int i = 1;
        while (i < end) {
            // For "(I[JLjava/lang/String;)V": i=1 gives next 2 (int), i=2 gives 4 (long[]), and
            // i=4 gives the index after ';', which equals end, so the loop stops with three types.
            int next = endOfType(signature, i);
            types.add(parseType(signature.substring(i, next)));
            i = next;
        }
        return types.toArray(new Class<?>[0]);
    }

    /**
     * The return type of a method signature, or the type of a field signature.
     */
    static Class<?> parseReturnType(String signature) throws ClassNotFoundException {
        // A field signature has no ')', so close is -1 and the whole text is parsed: "I" gives
        // int.
        int close = signature.indexOf(')');
        return parseType(signature.substring(close + 1));
    }

    private static int endOfType(String signature, int start) {
        int i = start;
        while (signature.charAt(i) == '[') {
            i++;
        }
        // Leading '[' are skipped first, so an array type ends where its element type ends; after
        // them a primitive is one letter long.
        if (signature.charAt(i) == 'L') {
            int semicolon = signature.indexOf(';', i);
            if (semicolon < 0) {
                throw new IllegalArgumentException("unterminated class in " + signature);
            }
            return semicolon + 1;
        }
        return i + 1;
    }

    static Class<?> parseType(String type) throws ClassNotFoundException {
        switch (type) {
            case "V":
                return void.class;
            case "Z":
                return boolean.class;
            case "B":
                return byte.class;
            case "C":
                return char.class;
            case "S":
                return short.class;
            case "I":
                return int.class;
            case "J":
                return long.class;
            case "F":
                return float.class;
            case "D":
                return double.class;
            default:
                break;
        }
        if (type.startsWith("[")) {
            return Class.forName(type.replace('/', '.'));
        }
        if (type.startsWith("L") && type.endsWith(";")) {
            return Class.forName(type.substring(1, type.length() - 1).replace('/', '.'));
        }
        throw new IllegalArgumentException("not a type signature: " + type);
    }
}
