/*
 * Marks a type with a single int, readable at runtime through reflection, that defaults to 0.
 */
package com.xiaomi.appuniverse.common.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IntentFlag {
    int value() default 0;
}
