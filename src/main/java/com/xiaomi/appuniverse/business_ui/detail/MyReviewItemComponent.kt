/*
 * Open subclass of ReviewItemComponent that adds no behavior of its own.
 */
package com.xiaomi.appuniverse.business_ui.detail

open class MyReviewItemComponent : ReviewItemComponent()
