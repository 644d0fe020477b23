/*
 * Declares per-page options that can be read at runtime from annotated types, each with a default
 * used when the annotation leaves it out.
 */
package com.xiaomi.appuniverse.common.anotations;

import com.xiaomi.appuniverse.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PageSettings {
    boolean canBeLandingPage() default true;

    int intentFlag() default 0;

    int layoutRes() default -1;

    boolean needCheckUpdate() default true;

    boolean needDownloadView() default true;

    boolean needFinishAsTaskRoot() default false;

    boolean needReportView() default false;

    boolean needSearchView() default true;

    boolean needSecondFloor() default false;

    boolean needShowAppInstallNotification() default false;

    boolean needShowSplash() default true;

    boolean overrideBackAnim() default true;

    String pageTag() default "";

    boolean swipeBackSupported() default true;

    // The default title is the R.string.app_market string resource.
    int titleRes() default R.string.app_market;
}
