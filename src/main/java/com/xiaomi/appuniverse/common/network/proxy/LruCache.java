package com.xiaomi.appuniverse.common.network.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * value defaults to false, so annotating a class without an argument does not turn caching on.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
/**
 * Cache marker annotation
 * Retention sets the lifecycle of LruCache to Runtime.
 * Target sets it to annotate a class, interface (including annotation type), or enum declaration
 * Inherited indicates that the annotation is inherited by subclasses of an annotated class.
 */
public @interface LruCache {
    /**
     * Whether to cache
     */
    boolean value() default false;
}
