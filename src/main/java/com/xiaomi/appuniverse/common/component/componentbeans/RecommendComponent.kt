/*
 * Casts the bean it is given to Topfeatured, keeps it in data and returns it unchanged; a bean of
 * any other type throws ClassCastException.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class RecommendComponent(var data: Topfeatured? = null) : Three2TwoComponent() {
    override fun getComponentDataBean(componentData: IDataInterface, componentBean: BaseNativeBean): BaseNativeBean {
        data = componentBean as Topfeatured
        return componentBean
    }
}
