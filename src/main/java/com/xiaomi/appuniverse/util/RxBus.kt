/*
 * Process-wide event bus over one PublishSubject. post sends an event to every current subscriber,
 * and the typed toObservable keeps only events of that class. Subscribers receive only events
 * posted after they subscribe; there is no replay.
 */
package com.xiaomi.appuniverse.util

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object RxBus {

    private val bus: Subject<Any> = PublishSubject.create()

    fun hasObservers(): Boolean {
        return bus.hasObservers()
    }

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun <T> toObservable(clazz: Class<T>): Observable<T> {
        return bus.ofType(clazz)
    }

    fun toObservable(): Observable<Any> {
        return bus
    }
}
