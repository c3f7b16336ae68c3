/*
 * Loads the header data of MyFragment: extra profile details from SocialFeedApi and an unread
 * message count from MessageApi. Both calls go through BasePresenter.subscribe and run on their
 * own, with no order between them. Both error handlers are empty, so a failed request leaves the
 * view as it was.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.content.Context
import android.os.Bundle
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.comment.UserOtherInfo
import com.dalneno.android.wefun.module.my.fragment.MyFragment
import com.dalneno.android.wefun.net.request.local.SocialFeedApi
import com.dalneno.android.wefun.net.request.local.MessageApi

class UserInfoPresenter(private val context: Context) : BasePresenter<MyFragment>() {

    private val userRepository = SocialFeedApi()
    private val messageRepository = MessageApi()

    fun loadOtherInfo() {
        // The profile request carries no parameters; only success reaches the view.
        subscribe(
            userRepository.getUserProfile(context,null),
            object : NetworkObserver<UserOtherInfo>() {
                override fun onSuccess(userOtherInfo: UserOtherInfo) {
                    view?.showOtherInfo(userOtherInfo)
                }

                override fun onError(err: ErrorEntity) {}
            })
    }

    fun loadUnreadCount() {
        val condition = Bundle()
        // The message type for the count comes from MessageApi.getUnreadType(), and the returned
        // count is passed to setSelectedIndex as it is.
        condition.putInt("Type", MessageApi.getUnreadType())
        subscribe(
            messageRepository.fetchUnreadCount(context,condition),
            object : NetworkObserver<Int>() {
                override fun onSuccess(count: Int) {
                    view?.setSelectedIndex(count)
                }

                override fun onError(err: ErrorEntity) {}
            })

    }
}
