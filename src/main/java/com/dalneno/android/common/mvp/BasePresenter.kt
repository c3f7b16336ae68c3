package com.dalneno.android.common.mvp

import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.http.core.HttpResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

abstract class BasePresenter<V> : MvpPresenter<V> {

    override var view: V? = null

    private val observers = CompositeDisposable()

    /**
     * Runs the request on the io scheduler and reports on the main thread: onSuccess with the
     * parsed data when the result code is 0, otherwise onError. A null observable starts nothing.
     */
    fun <T> subscribe(observable: Observable<out HttpResponse<out T>>?, observer: NetworkObserver<in T>) {
        if (observable == null) return
        observers.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isSuccess) {
                        observer.onSuccess(response.data)
                    } else {
                        observer.onError(ErrorEntity(response))
                    }
                }, { e ->
                    observer.onError(ErrorEntity(e))
                }))
    }

    override fun disposeObservers() {
        observers.clear()
    }
}
