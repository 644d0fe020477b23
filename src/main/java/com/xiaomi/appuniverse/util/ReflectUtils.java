/*
 * Static reflection helpers that find classes, methods, fields and constructors by name and then
 * call or read them, mostly turning failures into a logged null or false instead of an exception.
 * Class, method and field lookups are kept in three static maps keyed by class, member name and a
 * type-signature string, which callers pass in or build from Class objects. The cached lookups
 * return the reflect package's Method and Field wrappers, and the invoke and getFieldValue helpers
 * then call them. The ofDeclaredMethod, setFieldValue and three-argument getFieldValue helpers use
 * java.lang.reflect directly and cache nothing.
 */
package com.xiaomi.appuniverse.util;

import com.xiaomi.appuniverse.util.reflect.Field;
import com.xiaomi.appuniverse.util.reflect.Method;
import com.xiaomi.appuniverse.util.reflect.ReflectTool;
import com.xiaomi.appuniverse.util.reflect.ReflectUtilsForMiui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ReflectUtils {
  private static final String TAG = "ReflectUtils";

  private ReflectUtils() {
  }

  /**
   * getMethod and getDeclaredMethod both use this map with the same key format, so whichever runs
   * first for a class, name and signature supplies the entry that both return later; entries are
   * never removed.
   */
  private static Map<String, Method> sMethodCache = CollectionUtils.newConconrrentHashMap();
  private static Map<String, Field> sFieldCache = CollectionUtils.newConconrrentHashMap();
  /**
   * Holds only successful Class.forName results; a name that fails to load is not stored, so each
   * later getClass call retries and logs again.
   */
  private static Map<String, Class> sClazzCache = CollectionUtils.newConconrrentHashMap();

  /**
   * Joins the class's toString, the member name and the signature with slashes, e.g. class
   * java.lang.String/count/ followed by the signature, so different signatures for one name get
   * separate entries.
   */
  private static String generateFieldCacheKey(Class<?> clazz, String fieldName, String signature) {
    return clazz.toString() + "/" + fieldName + "/" + signature;
  }

  private static String generateMethodCacheKey(Class<?> clazz, String methodName, String signature) {
    return clazz.toString() + "/" + methodName + "/" + signature;
  }

  public static Class<?> getClass(String clazz) {
    if (!sClazzCache.containsKey(clazz)) {
      try {
        Class aClass = Class.forName(clazz);
        sClazzCache.put(clazz, aClass);
      } catch (ClassNotFoundException e) {
        Log.e(TAG, "ClassNotFound: " + e.getMessage());
      } catch (Exception e) {
        Log.e(TAG, "Exception: " + e);
      }
    }

    return sClazzCache.get(clazz);
  }

  private static String getClassName(Class clazz) {
    return clazz == null ? "null" : clazz.getName();
  }

  /**
   * Finds a constructor of any visibility declared on clazz itself with exactly these parameter
   * types; any failure, including no match, gives null.
   */
  public static <T> Constructor<T> getCons(Class<T> clazz, Class<?>... params) {
    try {
      return clazz.getDeclaredConstructor(params);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * On a cache miss the signature is parsed into parameter types and the wrapper looks for a
   * method declared on clazz; an exception is logged, nothing is cached and null is returned.
   */
  public static Method getDeclaredMethod(Class clazz, String methodName, String signature, Class<?>... paramClazzes) {
    try {
      String key = generateMethodCacheKey(clazz, methodName, signature);
      Method method = sMethodCache.get(key);
      if (method == null) {
        method = Method.ofDeclaredMethod(clazz, methodName, ReflectTool.parseTypesFromSignature(signature));
        sMethodCache.put(key, method);
      }

      return method;
    } catch (Exception e) {
      android.util.Log.e(TAG, "getMethod " + getClassName(clazz) + "." + methodName + " " + e.toString());
    }
    return null;
  }

  /**
   * Turns fieldType into a signature string and goes through the cached overload, so both
   * overloads share an entry when the signatures match.
   */
  public static Field getField(Class<?> clazz, String fieldName, Class<?> fieldType) {
    return getField(clazz, fieldName, ReflectUtilsForMiui.getSignature(fieldType));
  }

  public static <T> T getFieldValue(Class<?> clazz, Object object, String fieldName, Class<?> fieldType) {
    return getFieldValue(clazz, object, fieldName, ReflectUtilsForMiui.getSignature(fieldType));
  }

  public static Method getMethod(Class<?> clazz, String methodName, String signature) {
    try {
      String key = generateMethodCacheKey(clazz, methodName, signature);
      Method method = sMethodCache.get(key);
      if (method == null) {
        method = Method.of(clazz, methodName, signature);
        sMethodCache.put(key, method);
      }

      return method;
    } catch (Exception e) {
      Log.e(TAG, "getMethod " + getClassName(clazz) + "." + methodName + " " + e.toString());
    }
    return null;
  }

  /**
   * invoke without arguments passes void.class alone here to target a no-argument void method.
   */
  public static String getMethodSignature(Class<?> returnClazz, Class<?>... paramClazzes) {
    return ReflectUtilsForMiui.getSignature(paramClazzes, returnClazz);
  }

  /**
   * The boolean from the overload is dropped, so a failure shows only in the log.
   */
  public static void invoke(Class<?> clazz, Object object, String methodName) {
    invoke(clazz, object, methodName, getMethodSignature(void.class));
  }

  /**
   * Any exception from Method.invoke reaches the caller, including InvocationTargetException
   * wrapping what the target threw.
   */
  public static Object invokeMethod(java.lang.reflect.Method method, Object methodClassObject, Object... args) throws Exception {
    try {
      return method.invoke(methodClassObject, args);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Returns null when the method can't be resolved, when the call throws, or when the method
   * returns null, so callers can't tell these apart; the cast to T is unchecked.
   */
  public static <T> T invokeObject(Class<?> clazz, Object object, String methodName, String signature, Object... args) {
    try {
      Method method = getMethod(clazz, methodName, signature);
      if (method != null) {
        return (T) method.invokeObject(clazz, object, args);
      }
    } catch (Exception e) {
      Log.e(TAG, "invokeObject " + getClassName(clazz) + "." + methodName + " " + e.toString());
    }
    return null;
  }

  public static <T> T invokeObjectDeclared(Class<?> clazz, Object object, String methodName, String signature, Object... args) {
    try {
      Method method = getDeclaredMethod(clazz, methodName, signature);
      if (method != null) {
        return (T) method.invokeObject(clazz, object, args);
      }
    } catch (Exception e) {
      Log.e(TAG, "invokeObject " + getClassName(clazz) + "." + methodName + " " + e.toString());
    }
    return null;
  }


  /**
   * 通过class获取该类类型
   * 调用无参构造器生成实例
   */
  public static <T> T newByDefaultConstructor(Class<T> clazz) {
    try {
      // setAccessible lets a private no-argument constructor be used; only the four caught
      // exception types become null, others propagate.
      Constructor<T> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static <T> T newInstanceByConstructor(Constructor<T> cons, Object... initargs) {
    try {
      // Any failure, such as a wrong argument count or type, is swallowed and gives null.
      cons.setAccessible(true);
      return cons.newInstance(initargs);
    } catch (Exception e) {
    }
    return null;
  }

  public static java.lang.reflect.Method ofDeclaredMethod(String clazz, String name, Class<?>... parameterTypes) throws Exception {
    // An unknown class name reaches the Class overload as null, so the caller gets a
    // NullPointerException rather than NoSuchMethodException.
    return ofDeclaredMethod(getClass(clazz), name, parameterTypes);
  }

  /**
   * 反射查找泛型,例如:
   * AImpl<String> -> extend A<String>
   */
  public static Class<?> queryParameterizedArg(Class<?> clazz, Class<?> targetClazz) {
    // aClass keeps the single Class argument of an intermediate parameterized supertype: for class
    // C extends B<Integer>, class B<T> extends A<T> and target A, visiting C records Integer and
    // climbs to B, where A<T> matches but T is a type variable, so Integer is returned.
    Type argType = null;
    Class<?> aClass = null;

    // Each pass looks at the current class's generic superclass and interfaces and climbs to one
    // of them; when a class has none, as with Object, next stays null and the walk ends with null.
    while (clazz != null) {
      List<Type> types = new ArrayList<>();
      Type superclass = clazz.getGenericSuperclass();
      if (superclass != null) {
        types.add(superclass);
      }
      Type[] interfaces = clazz.getGenericInterfaces();
      if (interfaces != null) {
        types.addAll(Arrays.asList(interfaces));
      }
      // Keep plain classes first
      Collections.sort(types, new Comparator<Type>() {
        @Override
        public int compare(Type type1, Type type2) {
          // Gives 0 or ±1 so raw Class entries sort before ParameterizedType ones;
          // Collections.sort is stable, so declared order is kept within each group.
          return (!(type1 instanceof Class) ? 1 : 0) - (!(type2 instanceof Class) ? 1 : 0);
        }
      });

      // Next class to walk up to; stays at the last visited type if nothing matches
      Class<?> next = null;

      for (Type type : types) {
        if (type instanceof Class) {
          next = (Class<?>) type;
          // The target appears as a raw supertype with no type argument, so there is nothing to
          // report.
          if (next == targetClazz) {
            return null;
          } else if (targetClazz.isAssignableFrom(next)) {
            break;
          }
        } else if (type instanceof ParameterizedType) {
          ParameterizedType parameterizedType = (ParameterizedType) type;
          Class<?> rawType = (Class<?>) parameterizedType.getRawType();
          next = rawType;
          Type[] typeArguments = parameterizedType.getActualTypeArguments();
          // Direct match: for AImpl extends A<String> this returns String; a nested argument such
          // as List<String> gives List, and a type variable or wildcard falls back to aClass,
          // which may still be null.
          if (rawType == targetClazz) {
            if (typeArguments.length > 0) {
              argType = typeArguments[0];
            }
            if (argType instanceof Class) {
              return (Class<?>) argType;
            } else if (argType instanceof ParameterizedType) {
              return (Class<?>) ((ParameterizedType) argType).getRawType();
            } else {
              return aClass;
            }
          }
          if (targetClazz.isAssignableFrom(rawType)) {
            if (typeArguments.length == 1 && typeArguments[0] instanceof Class) {
              aClass = (Class<?>) typeArguments[0];
            }
            break;
          }
        }
      }

      clazz = next;
    }

    return null;
  }

  /**
   * Only fields declared on clazz itself are found, not inherited ones; failures are logged and
   * the caller gets no result.
   */
  public static <T> void setFieldValue(Class<?> clazz, Object object, String fieldName, Object fieldValue) {
    java.lang.reflect.Field field;
    try {
      field = clazz.getDeclaredField(fieldName);
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      field.set(object, fieldValue);
    } catch (Exception e) {
      Log.e(TAG, "setFieldValue " + getClassName(clazz) + "." + fieldName + " " + e.toString());
    }
  }

  public static Field getField(Class<?> clazz, String fieldName, String signature) {
    try {
      String key = generateFieldCacheKey(clazz, fieldName, signature);
      Field field = sFieldCache.get(key);
      if (field == null) {
        field = Field.of(clazz, fieldName, signature);
        sFieldCache.put(key, field);
      }

      return field;
    } catch (Exception e) {
      Log.e(TAG, "getField " + getClassName(clazz) + "." + fieldName + " " + e.toString());
    }

    return null;
  }

  /**
   * Null when the field can't be resolved; otherwise the wrapper's value is cast unchecked to T.
   */
  public static <T> T getFieldValue(Class<?> clazz, Object object, String fieldName, String signature) {
    Field field = getField(clazz, fieldName, signature);
    if (field == null) {
      return null;
    }
    return (T) field.get(object);
  }

  /**
   * True only when the method resolved and the call finished without an exception; the method's
   * own return value is discarded.
   */
  public static boolean invoke(Class<?> clazz, Object object, String methodName, String signature, Object... args) {
    try {
      Method method = getMethod(clazz, methodName, signature);
      if (method != null) {
        method.invoke(clazz, object, args);
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "invoke " + getClassName(clazz) + "." + methodName + " " + e.toString());
    }
    return false;
  }

  /**
   * Searches only methods declared on clazz itself and passes NoSuchMethodException and any other
   * exception through.
   */
  public static java.lang.reflect.Method ofDeclaredMethod(Class clazz, String name, Class<?>... parameterTypes) throws Exception {
    try {
      return clazz.getDeclaredMethod(name, parameterTypes);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Uncached read of a field declared on clazz itself; any failure is logged and gives null, just
   * as a field that holds null does.
   */
  public static <T> T getFieldValue(Class<?> clazz, Object object, String fieldName) {
    java.lang.reflect.Field field;
    try {
      field = clazz.getDeclaredField(fieldName);
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      return (T) field.get(object);
    } catch (Exception e) {
      Log.e(TAG, "getFieldValue " + getClassName(clazz) + "." + fieldName + " " + e.toString());
    }

    return null;
  }
}
