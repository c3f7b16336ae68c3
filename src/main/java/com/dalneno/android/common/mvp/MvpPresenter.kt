package com.dalneno.android.common.mvp

/**
 * A presenter bound to one view. The fragment sets view when it creates the presenter and clears
 * it when it is destroyed.
 */
interface MvpPresenter<V> {

    var view: V?

    /**
     * Drops the requests still running, so their results never reach the view.
     */
    fun disposeObservers()
}
