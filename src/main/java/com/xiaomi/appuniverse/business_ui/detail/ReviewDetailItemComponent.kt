/*
 * Declares an open subclass that adds nothing and inherits everything from ReviewItemComponent.
 */
package com.xiaomi.appuniverse.business_ui.detail

open class ReviewDetailItemComponent : ReviewItemComponent()
