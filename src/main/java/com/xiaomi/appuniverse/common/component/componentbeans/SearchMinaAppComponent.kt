/*
 * Stores the bean it receives: getComponentDataBean casts it to SearchMinaAppsBean, which throws
 * ClassCastException for other types, and returns it unchanged.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 快应用组件
 */
class SearchMinaAppComponent(var data: SearchMinaAppsBean? = null): Three2TwoComponent() {

    override fun getComponentDataBean(componentData: IDataInterface, componentBean: BaseNativeBean): BaseNativeBean {
        data = componentBean as SearchMinaAppsBean
        return componentBean
    }


}
