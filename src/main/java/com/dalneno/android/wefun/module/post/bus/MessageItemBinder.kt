/*
 * Fills a reused message-list row from a MessageItem and wires its click, long-click and expand
 * handlers. The icon, official badge and red dot are chosen by checking the entrance type first
 * and then the message type. Tapping a row marks the item read. Official and like entrances open
 * MyMessageActivity; other rows route their first action whose targetContent is empty through
 * IntentRouter. Text-view clicks and long clicks are forwarded to the content container, so both
 * parts of the row behave the same. Expand state is written back to the MessageItem, so a rebound
 * row keeps it.
 */
package com.dalneno.android.wefun.module.post.bus

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.util.DisplayUtil
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.MessageItem
import com.dalneno.android.wefun.comment.ReadState
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.net.request.local.MessageTypeChecker
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.view.ReadMoreTextView
import com.dalneno.android.wefun.module.my.activity.MyMessageActivity
import com.dalneno.android.wefun.module.my.fragment.MyMessageFragment
import com.dalneno.android.wefun.module.my.presenter.IntentRouter
import com.dalneno.android.wefun.module.post.presenter.PresenterMarker
import org.jetbrains.anko.startActivity

/**
 * Binds a MessageItem into a MessageViewHolder. It sets every view and listener on each call because
 * holders are reused.
 */
object MessageItemBinder {

    /**
     * 绑定消息列表项
     */
    @JvmStatic
    fun bindMessageItem(
            context: Context,
            holder: MessageViewHolder,
            message: MessageItem,
            presenter: PresenterMarker,
            onMessageLongClickListener: MyMessageFragment.OnDeleteListener?
    ) {
        // Order matters: entrance type wins over message type, so an official entrance gets the
        // official icon whatever its messageType, and a like entrance never gets the notice icon.
        // Only rows matching none of these load the sender's icon from its URL.
        if (MessageItem.ENTRANCE_OFFICIAL == message.messageEntranceType) {
            holder.userIconView.setActualImageResource(R.drawable.message_icon_official)
        } else if (MessageItem.ENTRANCE_LIKE == message.messageEntranceType) {
            holder.userIconView.setActualImageResource(R.drawable.message_icon_like_entrance)
        } else if (MessageTypeChecker.isNotice(message.messageType)) {
            holder.userIconView.setActualImageResource(R.drawable.message_icon_notice)
        } else if (MessageTypeChecker.isOfficial(message.messageType)) {
            holder.userIconView.setActualImageResource(R.drawable.message_icon_official)
        } else {
            ImageLoader.newBuilder()
                    .setUrl(message.userIcon)
                    .applyTo(holder.userIconView)
        }
        // The badge shows for official entrances and for official or notice types; a like entrance
        // alone does not show it.
        if (MessageItem.ENTRANCE_OFFICIAL == message.messageEntranceType
                || MessageTypeChecker.isOfficial(message.messageType)
                || MessageTypeChecker.isNotice(message.messageType)
        ) {
            holder.officialTipsView.visibility = View.VISIBLE
        } else {
            holder.officialTipsView.visibility = View.GONE
        }
        holder.userNameView.text = message.nickName
        holder.publishTimeView.text = message.messageTimeText
        // Notices never show the unread dot. INVISIBLE rather than GONE keeps the dot's space, so
        // the row layout does not shift as items are read.
        if (ReadState.UNREAD == message.readStatus
                && !MessageTypeChecker.isNotice(message.messageType)
        ) {
            holder.redPointView.visibility = View.VISIBLE
        } else {
            holder.redPointView.visibility = View.INVISIBLE
        }
        // TextUtils.isEmpty treats both null and "" as empty, so such rows hide the text view.
        if (TextUtils.isEmpty(message.messageContent)) {
            holder.textView.visibility = View.GONE
        } else {
            holder.textView.visibility = View.VISIBLE
            // The saved expand state is passed back in, so a recycled row restores the expanded or
            // collapsed text of this message.
            holder.textView.setContent(
                    message.messageContent,
                    DisplayUtil.getScreenWidth(context),
                    message.messageExpandState
            )
            // Both callbacks copy the view's state into the model; without this the state would be
            // lost when the row scrolls off and rebinds.
            holder.textView.setExpandListener(object : ReadMoreTextView.ExpandListener {
                override fun onExpand(view: ReadMoreTextView) {
                    message.messageExpandState = view.expandState
                }

                override fun onCollapse(view: ReadMoreTextView) {
                    message.messageExpandState = view.expandState
                }
            })
        }
        // Marks the model read and hides the dot at once, with no rebind needed to reflect it.
        holder.contentContainer.setOnClickListener {
            message.readStatus = ReadState.READ
            if (holder.redPointView.visibility == View.VISIBLE) {
                holder.redPointView.visibility = View.INVISIBLE
            }
            if (MessageItem.ENTRANCE_OFFICIAL == message.messageEntranceType) {
                // A rapid second tap returns early, so the activity is not opened twice.
                if (ImageUtil.isDoubleClick()) return@setOnClickListener
                //点击官方私信，进入MyMessageActivity
                val user = LoginAuthen.instance.currentUser
                // The SimpleUser is built from the logged-in user, not from the message's sender.
                val simpleUser = SimpleUser().apply {
                    userId = user.uid
                    userName = user.nickName
                    userIcon = user.originalFaceIcon
                }
                // Both entrances pass the logged-in user as "key_user". Official uses
                // MESSAGE_TYPE_OFFICIAL and like uses MESSAGE_TYPE_LIKES.
                context.startActivity<MyMessageActivity>(
                        "key_user" to simpleUser,
                        MyMessageActivity.MESSAGE_TYPE_KEY to
                                MyMessageActivity.MESSAGE_TYPE_OFFICIAL
                )
            } else if (MessageItem.ENTRANCE_LIKE == message.messageEntranceType) {
                if (ImageUtil.isDoubleClick()) return@setOnClickListener
                //点击赞私信，进入MyMessageActivity
                val user = LoginAuthen.instance.currentUser
                val simpleUser = SimpleUser().apply {
                    userId = user.uid
                    userName = user.nickName
                    userIcon = user.originalFaceIcon
                }
                context.startActivity<MyMessageActivity>(
                        "key_user" to simpleUser,
                        MyMessageActivity.MESSAGE_TYPE_KEY to
                                MyMessageActivity.MESSAGE_TYPE_LIKES
                )
            } else {
                // A null action list makes the tap only mark the item read.
                message.messageAction?.let {
                    var messageTitle: String? = null
                    // Only notices get a title, falling back to the sender's nickname when
                    // messageTitle is empty; other types pass null.
                    if (MessageTypeChecker.isNotice(message.messageType)) {
                        messageTitle = message.messageTitle
                        if (TextUtils.isEmpty(messageTitle)) {
                            messageTitle = message.nickName
                        }
                    }
                    // Only the first action whose targetContent is empty is dispatched; if every
                    // action has content, nothing is routed.
                    for (action in it) {
                        //targetContent为空时才路由
                        if (TextUtils.isEmpty(action.targetContent)) {
                            IntentRouter.dispatch(context, action.action, messageTitle)
                            break
                        }
                    }
                }
            }
        }
        // Forwards taps on the text so the whole row acts as one target.
        holder.textView.setOnClickListener { holder.contentContainer.performClick() }
        // Always returns true, so the long press is consumed even when nothing is deleted.
        // Deletion needs a listener, a deletable type and the default entrance.
        holder.contentContainer.setOnLongClickListener {
            onMessageLongClickListener?.also {
                if (MessageTypeChecker.isDeletable(message.messageType)
                        && MessageItem.ENTRANCE_DEFAULT == message.messageEntranceType
                ) {
                    onMessageLongClickListener.onDelete(message.messageId)
                }
            }
            true
        }
        // Forwards long presses on the text to the container's handler above.
        holder.textView.setOnLongClickListener { holder.contentContainer.performLongClick() }
    }

    /**
     * holder对象
     */
    open class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once when the holder is created and reused on every bind.
         */
        val contentContainer: ViewGroup =
                itemView.findViewById(R.id.message_list_item_content)
        val publishTimeView: TextView =
                itemView.findViewById(R.id.message_list_item_publish_time)
        val redPointView: ImageView = itemView.findViewById(R.id.message_list_item_red_point_tips)
        val userNameView: TextView =
                itemView.findViewById(R.id.message_list_item_user_name)
        val userIconView: SimpleDraweeView =
                itemView.findViewById(R.id.message_list_item_user_icon)
        val textView: ReadMoreTextView = itemView.findViewById(R.id.message_list_item_text)
        val officialTipsView: ImageView = itemView.findViewById(R.id.official_tips)
    }
}
