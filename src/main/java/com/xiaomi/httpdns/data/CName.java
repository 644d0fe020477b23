/*
 * Pairs one domain with its fallback domains; Keep stops code shrinking from removing or renaming
 * the class and its members.
 */
package com.xiaomi.httpdns.data;

import androidx.annotation.Keep;

/**
 * 备用域名：origin 不可用时可以改用 backUp 中的域名
 */
@Keep
public class CName {
    public final String origin;
    public final String[] backUp;

    public CName(String origin, String[] backUp) {
        this.origin = origin;
        // The array is stored as passed, not copied, so a caller who changes its elements changes
        // these backups too.
        this.backUp = backUp;
    }
}
