/*
 * Changes the user's nickname off the main thread and then closes the dialog that asked for it.
 * The account update runs on an I/O thread and emits a single value, which DialogDismissConsumer
 * receives on the main thread.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.my.fragment.AccountManagerFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class NicknamePresenter(val context: Context) : BasePresenter<AccountManagerFragment>() {
    /**
     * context must be an Activity because the update call casts it. The dialog is dismissed only
     * after that call returns without throwing.
     */
    fun updateNickname(nickName: String, dialog: DialogInterface) {
        Observable
                .create<Boolean> {
                    val accountManager = LoginAuthen.instance
                    accountManager.updateNickname(context as Activity, nickName)
                    it.onNext(true)
                    it.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DialogDismissConsumer(dialog))
    }

    private class DialogDismissConsumer(private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(b: Boolean?) {
            dialog.dismiss()
        }

    }


}
