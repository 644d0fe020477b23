/*
 * Gives sticky review items their own open component type; it inherits all of its behaviour from
 * ReviewItemComponent.
 */
package com.xiaomi.appuniverse.business_ui.detail

open class StickReviewItemComponent : ReviewItemComponent()
