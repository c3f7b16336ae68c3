/*
 * Shows a fixed menu of icon-and-title rows, each with an optional red dot, and sends taps to
 * screens. The last row always opens settings. Every other row first clears its red dot, then
 * either opens its screen directly or starts login and opens the screen only if login succeeds.
 * openItem maps the row position to a screen and passes the current user along as a SimpleUser.
 */
package com.dalneno.android.wefun.module.my.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellano.account.login.model.UserInfo
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.module.my.activity.MyCommentActivity
import com.dalneno.android.wefun.module.my.activity.MyLikeActivity
import com.dalneno.android.wefun.module.my.activity.MyMessageActivity
import com.dalneno.android.wefun.module.my.activity.SettingActivity
import com.dalneno.android.wefun.module.post.activity.PersonalInfoActivity
import org.jetbrains.anko.startActivity

class MyMenuAdapter(val context: Context, private val items: ArrayList<MenuEntry>) : RecyclerView.Adapter<MyMenuAdapter.MenuViewHolder>() {

    private val accountManager: LoginAuthen = LoginAuthen.instance

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.my_fragment_item, parent, false)
        return MenuViewHolder(view)
    }

    /**
     * The red dot is set only on rows titled my_message_list, turned on when unread is above zero
     * (3 shows it, 0 hides it). The whole list is then redrawn.
     */
    fun setUnreadFlag(unread: Int) {
        for (item in items) {
            if (R.string.my_message_list == item.titleRes) {
                item.redPoint = unread > 0
            }
        }
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.icon.setImageResource(items[position].iconRes)
        holder.text.text = context.getString(items[position].titleRes)

        if (items[position].redPoint) {
            holder.redPointTips.visibility = View.VISIBLE
        } else {
            holder.redPointTips.visibility = View.GONE
        }

        if (position == itemCount - 1) {
            // 最后一项：隐藏分隔线，点击进入设置
            holder.line.visibility = View.INVISIBLE
            holder.itemLayout.setOnClickListener { v ->
                context.startActivity<SettingActivity>()
            }
        } else {
            holder.itemLayout.setOnClickListener { v ->

                if (items[position].redPoint) {
                    items[position].redPoint = false
                    holder.redPointTips.visibility = View.GONE
                }


                // When the user is not logged in, login starts and the screen opens only from
                // onSuccess; cancelling leaves the menu as it is. The dot has already been cleared
                // either way.
                if (!accountManager.isLoggedIn) {

                    accountManager.login(object : LoginAuthen.LoginCallback{
                        override fun onSuccess(user: UserInfo?) {
                            openItem(position)
                        }

                        override fun onCancel() {

                        }

                    })

                    return@setOnClickListener
                }

                openItem(position)
            }
        }
    }

    /**
     * Positions 0 to 3 are matched by index, so the order of items must follow this when block;
     * other positions open nothing. accountManager.currentUser is read here, and the shown callers
     * reach this only once the user is logged in.
     */
    fun openItem(position: Int) {

        val user = accountManager.currentUser

        val simpleUser = SimpleUser()
        simpleUser.userId = user.userId
        simpleUser.userName = user.nickName
        simpleUser.userIcon = user.originalFaceIcon

        when (position) {
            0 -> context.startActivity<PersonalInfoActivity>("key_user" to simpleUser)
            1 -> context.startActivity<MyCommentActivity>("key_user" to simpleUser)
            2 -> context.startActivity<MyLikeActivity>("key_user" to simpleUser)
            3 -> context.startActivity<MyMessageActivity>("key_user" to simpleUser, MyMessageActivity.getMessageTypeKey() to MyMessageActivity.getTypeCentre())
        }
    }

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemLayout: ViewGroup
        val icon: ImageView
        val text: TextView
        val line: ImageView
        val redPointTips: ImageView

        init {
            itemLayout = itemView.findViewById(R.id.my_item_layout)
            icon = itemView.findViewById(R.id.my_item_icon)
            text = itemView.findViewById(R.id.my_item_text)
            line = itemView.findViewById(R.id.my_item_line)
            redPointTips = itemView.findViewById(R.id.my_item_red_point_tips)
        }
    }

    /**
     * redPoint is mutable so that taps and setUnreadFlag can toggle it in place.
     */
    class MenuEntry(val iconRes: Int, val titleRes: Int, var redPoint: Boolean)

}
