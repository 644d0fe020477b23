package com.xiaomi.appuniverse.receiver
