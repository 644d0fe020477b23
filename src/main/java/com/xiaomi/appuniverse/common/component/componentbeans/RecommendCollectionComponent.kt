/*
 * Separate component type reusing AladdinComponent behaviour with no additions.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class RecommendCollectionComponent : AladdinComponent()
