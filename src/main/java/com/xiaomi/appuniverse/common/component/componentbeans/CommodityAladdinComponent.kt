/*
 * Declares a component type that adds nothing to AladdinComponent's behaviour.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class CommodityAladdinComponent : AladdinComponent()
