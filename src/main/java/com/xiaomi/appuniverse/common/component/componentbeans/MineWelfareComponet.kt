/*
 * Stores the bean it is handed as its WelfareBean data and returns the same bean; the cast throws
 * for any other bean type.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class MineWelfareComponet( var data: WelfareBean? = null): Three2TwoComponent() {
    override fun getComponentDataBean(
        componentData: IDataInterface,
        componentBean: BaseNativeBean
    ): BaseNativeBean? {
        data = componentBean as WelfareBean
        return componentBean
    }
}
