package com.dalneno.android.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's activities: colours the status bar and keeps subscriptions that end with the
 * activity.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Subscriptions tied to this activity; disposed in onDestroy.
     */
    val disposables = CompositeDisposable()

    /**
     * The status bar colour set in onCreate. By default the theme's colour is kept.
     */
    open fun getStatusBarColor(): Int {
        return window.statusBarColor
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = getStatusBarColor()
    }

    /**
     * Finishes with the shared-element return transition. Subclasses set their result first.
     */
    open fun finishWithResult() {
        supportFinishAfterTransition()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }
}
