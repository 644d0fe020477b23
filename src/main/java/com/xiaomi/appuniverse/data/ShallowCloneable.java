/*
 * Contract for objects that produce a copy via shallowClone.
 */
package com.xiaomi.appuniverse.data;

public interface ShallowCloneable {
    ShallowCloneable shallowClone();
}
