/*
 * Keeps the bean passed to getComponentDataBean as its typed data and returns that same bean.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class MineMiddleActivityComponent(var data: MineMiddleActivityBean? = null) : Three2TwoComponent() {

    override fun getComponentDataBean(
        componentData: IDataInterface, componentBean: BaseNativeBean
    ): BaseNativeBean {
        // A bean of any other type throws ClassCastException here.
        data = componentBean as MineMiddleActivityBean
        return componentBean
    }

}
