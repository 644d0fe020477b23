package com.xiaomi.appuniverse.common.db;

public final class R {
    private R() {
    }
}
