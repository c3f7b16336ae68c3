/*
 * Shows the account header and a menu for the signed-in user, or placeholders when nobody is
 * signed in. updateUserInfo is the one refresh path: it runs on resume once the views exist and
 * whenever a LoginEvent arrives on RxBus, and it fills name, signature and avatar from
 * LoginAuthen's current user. It then asks UserInfoPresenter for more data, and showOtherInfo,
 * which receives the counts, asks in turn for the unread count, so the presenter calls run in that
 * order. Tapping the header opens the profile screen when signed in and starts login otherwise.
 */
package com.dalneno.android.wefun.module.my.fragment

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellano.account.login.model.UserInfo
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.mvp.MvpPresenter
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.comment.UserOtherInfo
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.my.adapter.MyMenuAdapter as MyAdapter
import com.dalneno.android.wefun.module.my.presenter.UserInfoPresenter
import com.dalneno.android.wefun.module.post.activity.PersonalInfoActivity
import com.dalneno.android.wefun.util2.TimeFormatter
import com.dalneno.android.wefun.util2.showToastRes
import org.jetbrains.anko.startActivity

class MyFragment : BaseFragment() {

    private lateinit var userLayout: ViewGroup
    private lateinit var userIcon: SimpleDraweeView
    private lateinit var userName: TextView
    private lateinit var userSignature: TextView
    private lateinit var likeNum: TextView
    private lateinit var postNum: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Shared login singleton; both the header contents and the tap behaviour depend on its
     * isLoggedIn state at the moment of use.
     */
    private val loginManager = LoginAuthen.instance

    override fun createPresenter(): MvpPresenter<*> {
        return loadDataOnce()
    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.my_fragment, null)
    }

    /**
     * Starts login. onSuccess leaves the view untouched because the header is refreshed only by
     * the LoginEvent subscription and onResume, while a cancel shows a failure toast.
     */
    private val loginAction = {
        loginManager.login(object : LoginAuthen.LoginCallback {
            override fun onSuccess(user: UserInfo?) {

            }

            override fun onCancel() {
                this@MyFragment.showToastRes(R.string.common_login_failed)
            }
        })
    }

    override fun initView(parent: ViewGroup) {
        userLayout = parent.findViewById(R.id.my_user_layout)
        userIcon = parent.findViewById(R.id.my_user_icon)
        userName = parent.findViewById(R.id.my_user_name)
        userSignature = parent.findViewById(R.id.my_signature)
        likeNum = parent.findViewById(R.id.my_like_num)
        postNum = parent.findViewById(R.id.my_post_num)
        recyclerView = parent.findViewById(R.id.my_recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(context)


        userLayout.setOnClickListener {

            // A tap that ImageUtil treats as a repeat is ignored, so the profile screen or the
            // login flow is not launched twice.
            if (ImageUtil.isDoubleClick()) {
                return@setOnClickListener
            }
            openProfile()
        }


        // Five fixed menu rows in display order: posts, comments, likes, messages and settings,
        // each created with false as its last argument.
        val list = ArrayList<MyAdapter.MenuEntry>()
        list.add(
            MyAdapter.MenuEntry(
                R.drawable.my_posts_icon,
                R.string.my_post_list,
                false
            )
        )
        list.add(
            MyAdapter.MenuEntry(
                R.drawable.my_comments_icon,
                R.string.my_comment_list,
                false
            )
        )
        list.add(
            MyAdapter.MenuEntry(
                R.drawable.my_likes_icon,
                R.string.my_like_list,
                false
            )
        )
        list.add(
            MyAdapter.MenuEntry(
                R.drawable.my_messages_icon,
                R.string.my_message_list, false
            )
        )
        list.add(
            MyAdapter.MenuEntry(
                R.drawable.my_settings_icon,
                R.string.common_settings, false
            )
        )
        recyclerView.adapter = MyAdapter(context = context!!, items = list)

        // Every LoginEvent re-reads the login state, so the header is redrawn after each one; the
        // subscription is kept in disposables.
        disposables.add(RxBus.getInstance()
            .observeType(LoginAuthen.LoginEvent().javaClass)
            .subscribe {
                updateUserInfo()
            })
    }


    override fun onResume() {
        super.onResume()
        // onResume can run before initView has set the lateinit views, and reading them then would
        // throw UninitializedPropertyAccessException.
        if (isViewInitialized()) {
            updateUserInfo()
        }
    }

    private fun updateUserInfo() {

        val loggedIn = loginManager.isLoggedIn
        if (loggedIn) {
            // run makes the current user the receiver, so nickName, signature and originalFaceIcon
            // are its fields, while userSignature and context resolve to the fragment.
            loginManager.currentUser.run {
                this@MyFragment.userName.text = nickName
                // An empty signature falls back to the welcome text.
                if (TextUtils.isEmpty(signature)) {
                    userSignature.text = context!!.getString(R.string.my_welcome)
                } else {
                    userSignature.text = signature
                }
                // With no icon URL, whatever image is already shown stays in place.
                if (!TextUtils.isEmpty(originalFaceIcon)) {
                    // Both sides read the same dimension, so the image is resized to a square
                    // matching the big user icon.
                    val width = context!!.resources.getDimension(R.dimen.user_icon_big_size).toInt()
                    val height =
                        context!!.resources.getDimension(R.dimen.user_icon_big_size).toInt()
                    ImageLoader.newBuilder()
                        .setUrl(originalFaceIcon)
                        .setResize(width, height)
                        .setProgressive(true)
                        .applyTo(userIcon)
                }
                (getPresenter() as UserInfoPresenter?)?.loadOtherInfo()
            }
        } else {
            showLoggedOut()
        }

    }

    /**
     * Callback for loadOtherInfo; the unread count is requested only after the counts arrive,
     * which keeps the two requests in sequence.
     */
    fun showOtherInfo(otherInfo: UserOtherInfo) {
        postNum.text = otherInfo.postCount.toString()
        likeNum.text = TimeFormatter.formatCountShort(otherInfo.likeCount)
        (getPresenter() as UserInfoPresenter?)?.loadUnreadCount()
    }

    /**
     * Passes the index straight to the menu adapter; the cast throws if the adapter is not the
     * MyMenuAdapter set in initView.
     */
    fun setSelectedIndex(selectedIndex: Int) {
        (recyclerView.adapter as MyAdapter).setUnreadFlag(selectedIndex)
    }

    /**
     * Placeholder state: login prompt, welcome text, dashes for both counts and an unread flag of
     * 0.
     */
    private fun showLoggedOut() {
        userName.text = context!!.getString(R.string.common_login_register)
        userSignature.text = context!!.getString(R.string.my_welcome)
        userIcon.setImageURI("")
        postNum.text = "--"
        likeNum.text = "--"
        (recyclerView.adapter as MyAdapter).setUnreadFlag(0)

    }

    private fun openProfile() {
        if (loginManager.isLoggedIn) {
            // Copies the current user into a SimpleUser and passes it under "key_user", the same
            // key MyCommentFragment reads its user from.
            loginManager.currentUser.run {
                val user = SimpleUser()
                user.userId = userId
                user.userName = nickName
                user.userIcon = originalFaceIcon
                context!!.startActivity<PersonalInfoActivity>("key_user" to user)
            }
        } else {
            loginAction()
        }
    }

    /**
     * Builds the presenter that createPresenter returns; it needs an attached context.
     */
    protected fun loadDataOnce(): UserInfoPresenter {
        return UserInfoPresenter(context!!)
    }
}
