/*
 * A runtime-visible, inherited class annotation carrying one boolean flag that defaults to false.
 */
package com.xiaomi.appuniverse.common.db.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LruCache {
    boolean value() default false;
}
