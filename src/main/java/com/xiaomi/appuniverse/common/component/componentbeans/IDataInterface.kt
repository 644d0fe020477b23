/*
 * Contract for data beans that validate themselves and build their child beans.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

interface IDataInterface {
    /**
     * 检查数据是否完整合法
     */
    fun checkValid(): Boolean

    /**
     * 初始化子数据
     */
    fun initChildDataBean(shouldSetCallback: Boolean = true):Unit
}
