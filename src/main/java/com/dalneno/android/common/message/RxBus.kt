package com.dalneno.android.common.message

import android.os.Message
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * App-wide event bus. Events go to the subscribers present when they are sent, on the sender's
 * thread.
 */
class RxBus private constructor() {

    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) {
        bus.onNext(event)
    }

    /**
     * Events of the given type (or a subtype) only.
     */
    fun <T> observeType(type: Class<T>): Observable<T> {
        return bus.ofType(type)
    }

    companion object {
        private val INSTANCE = RxBus()

        @JvmStatic
        fun getInstance(): RxBus {
            return INSTANCE
        }

        /**
         * A Message with the given what and obj, for sending on the bus.
         */
        @JvmStatic
        fun createMessage(what: Int, obj: Any?): Message {
            return Message.obtain().apply {
                this.what = what
                this.obj = obj
            }
        }
    }
}
