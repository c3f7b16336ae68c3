package com.dalneno.android.common.mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import kotlin.reflect.KClass

/**
 * A fragment with a presenter. The presenter is created in onCreate and gets this fragment as its
 * view. The content view comes from createContentView; initView runs once it is set as this
 * fragment's view, then loadData runs, at once or, with lazy loading, when the fragment first
 * becomes visible to the user.
 */
abstract class BaseFragment : Fragment() {

    private var createdPresenter: MvpPresenter<*>? = null

    open val presenter: MvpPresenter<*>?
        get() = createdPresenter

    /**
     * Subscriptions tied to this fragment; disposed in onDestroy.
     */
    val disposables = CompositeDisposable()

    private var viewInitialized = false
    private var dataLoaded = false

    abstract fun createPresenter(): MvpPresenter<*>?

    abstract fun createContentView(): View

    abstract fun initView(parent: ViewGroup)

    /**
     * Runs in onCreate, after the presenter is created.
     */
    open fun initData() {
    }

    /**
     * Runs after initView.
     */
    open fun onViewCreated() {
    }

    open fun loadData() {
    }

    /**
     * When true, loadData waits until the fragment is visible to the user (a pager page that is
     * selected); otherwise it runs right after initView.
     */
    open fun isLazyLoadEnabled(): Boolean {
        return true
    }

    /**
     * True from initView until the view is destroyed.
     */
    fun isViewInitialized(): Boolean {
        return viewInitialized
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getPresenter(): T? {
        return presenter as T?
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createdPresenter = createPresenter()
        (createdPresenter as MvpPresenter<Any>?)?.view = this
        initData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createContentView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view as ViewGroup)
        viewInitialized = true
        onViewCreated()
        if (!isLazyLoadEnabled() || userVisibleHint) {
            loadDataIfNeeded()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && viewInitialized) {
            loadDataIfNeeded()
        }
    }

    private fun loadDataIfNeeded() {
        if (dataLoaded) return
        dataLoaded = true
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewInitialized = false
        dataLoaded = false
    }

    @Suppress("UNCHECKED_CAST")
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        createdPresenter?.disposeObservers()
        (createdPresenter as MvpPresenter<Any>?)?.view = null
    }

    companion object {
        fun <T : Fragment> newInstance(kClass: KClass<out T>, args: Bundle): T {
            val fragment = kClass.java.newInstance()
            fragment.arguments = args
            return fragment
        }
    }
}
