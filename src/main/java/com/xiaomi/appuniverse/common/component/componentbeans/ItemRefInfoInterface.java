/*
 * Implemented by items that can supply their own RefInfo.
 */
package com.xiaomi.appuniverse.common.component.componentbeans;

import com.xiaomi.appuniverse.model.RefInfo;

public interface ItemRefInfoInterface {
    RefInfo getItemRefInfo();
}
