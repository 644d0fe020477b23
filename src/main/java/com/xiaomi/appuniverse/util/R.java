package com.xiaomi.appuniverse.util;

public final class R {

    private R() {
    }
}
