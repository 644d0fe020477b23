package com.xiaomi.appuniverse.util

import io.reactivex.n
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.b

object RxBus {

    private val bus: b<Any> = PublishSubject.c()

    fun hasObservers(): Boolean {
        return bus.a()
    }

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun <T> toObservable(clazz: Class<T>): n<T> {
        // Passes only events that are instances of clazz, including subclasses.
        return bus.ofType(clazz)
    }

    fun toObservable(): n<Any> {
        return bus
    }
}
