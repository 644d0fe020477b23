/*
 * Abstract IDataInterface base that adds no members; subclasses supply validation and child
 * initialization.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

abstract  class Three2TwoData: IDataInterface {
}
