/*
 * Loads and deletes entries in the user's message centre for MyMessageFragment. loadMessages
 * regroups the centre response into an entrance list in a fixed order: notice messages, then one
 * merged official entry, then a synthetic likes summary, then individual like messages.
 * loadMessagesByType passes one page of a single message type to the view unchanged, and
 * deleteMessages removes one message by id. All three go through BasePresenter.subscribe and
 * report only to a view that is still attached.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.MessageItem
import com.dalneno.android.wefun.comment.MessageListResponse
import com.dalneno.android.wefun.comment.ReadState
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.my.fragment.MyMessageFragment
import com.dalneno.android.wefun.module.post.presenter.PresenterMarker
import com.dalneno.android.wefun.net.request.local.MessageApi

class MessagePresenter(val context: Context) : BasePresenter<MyMessageFragment>(),
    PresenterMarker {

    private val messageRepository = MessageApi()

    fun loadMessages(mode: ListMode) {

        subscribe(
            messageRepository.fetchMessageCentre(context, null),
            object : NetworkObserver<MessageListResponse>() {
                override fun onSuccess(messageListResponse: MessageListResponse) {
                    // A null list skips all regrouping, and the response reaches the view exactly
                    // as received.
                    if (messageListResponse.list != null) {
                        val messages = ArrayList<MessageItem>()
                        val otherMessage = ArrayList<MessageItem>()
                        val officialMessage = ArrayList<MessageItem>()
                        // The unread vote count comes from the response itself, not from counting
                        // items, and it drives only the likes summary built after the loop.
                        val unreadLikeCount = messageListResponse.newVoteCount
                        var hasUnreadOfficial = false

                        // Null items are skipped, and each remaining item goes into at most one
                        // bucket, chosen by the first check that matches. Types that match none of
                        // the three checks are left out of the list the view receives.
                        for (item in messageListResponse.list!!) {


                            if (item != null) {

                                // The official check runs first, so an item that also passes
                                // isNotice or isLike is still grouped as official.
                                if (MessageApi.isOfficial(item.messageType)) {
                                    officialMessage.add(item)
                                    if (item.readStatus == ReadState.UNREAD) {
                                        hasUnreadOfficial = true
                                    }
                                } else if (MessageApi.isNotice(item.messageType)) {
                                    // The sender name of every notice item is overwritten with a
                                    // fixed title, so notice rows show that label rather than who
                                    // sent them.
                                    item.nickName = context.getString(R.string.message_notice_message_title)
                                    messages.add(item)
                                } else if (MessageApi.isLike(item.messageType)) {
                                    otherMessage.add(item)
                                }
                            }
                        }


                        // Official messages are shown as a single entry, unread if any of them is unread
                        if (officialMessage.isNotEmpty()) {
                            // The first official item is changed in place to act as the entrance,
                            // so its own read state is lost. For example, if that first item was
                            // READ but a later official item is UNREAD, the entrance shows UNREAD.
                            val item2 = officialMessage[0]
                            item2.messageEntranceType = MessageItem.ENTRANCE_OFFICIAL
                            item2.nickName =
                                context.getString(R.string.message_official_message_title)

                            if (hasUnreadOfficial) {
                                item2.readStatus = ReadState.UNREAD
                            } else {
                                item2.readStatus = ReadState.READ
                            }
                            messages.add(item2)
                        }
                        // Likes are summarised in one synthetic entry
                        if (messageListResponse.existVote) {
                            val item1 = MessageItem()
                            item1.messageEntranceType = MessageItem.ENTRANCE_LIKE
                            item1.nickName = context.getString(R.string.message_like_message_title)
                            // With newVoteCount 5, the entry is UNREAD and its text is the "new"
                            // string formatted with 5. A count of 0 or less gives READ and the
                            // "none" text, with no number.
                            if (unreadLikeCount > 0) {
                                item1.readStatus = ReadState.UNREAD
                                item1.messageContent = context.getString(
                                    R.string.message_like_message_content_new,
                                    unreadLikeCount
                                )
                            } else {
                                item1.readStatus = ReadState.READ
                                item1.messageContent =
                                    context.getString(R.string.message_like_message_content_none)
                            }

                            messages.add(item1)
                        }
                        if (otherMessage.isNotEmpty()) {
                            messages.addAll(otherMessage)
                        }

                        // Only list is replaced; newVoteCount and existVote keep their server
                        // values for the view.
                        messageListResponse.list = messages
                    }
                    view?.onMessageListLoaded(messageListResponse, mode)
                }

                override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            })

    }

    /**
     * Type, PandaUid, PageIndex and a fixed PageSize of 10 go into the request. The page comes
     * back without the regrouping that loadMessages applies.
     */
    fun loadMessagesByType(type: Int, uid: Long, pageIndex: Int, mode: ListMode) {

        val condition = Bundle()
        condition.putInt("Type", type)
        condition.putLong("PandaUid", uid)
        condition.putInt("PageIndex", pageIndex)
        condition.putInt("PageSize", 10)
        subscribe(
            messageRepository.fetchMessages(context,condition),
            object : NetworkObserver<MessageListResponse>() {
                override fun onSuccess(messageListResponse: MessageListResponse) {
                    view?.onMessageListLoaded(messageListResponse, mode)
                }

                override fun onError(err: ErrorEntity) {
                    view?.onLoadError(err)
                }
            })
    }

    /**
     * The toasts use the context parameter, not the presenter's field. The single id is sent as a
     * string under "MessageIds", and PandaUid is sent as a string here, not as a long as in
     * loadMessagesByType.
     */
    fun deleteMessages(context: Context, messageId: Long, uid: Long) {
        val condition = Bundle()
        condition.putString("MessageIds", messageId.toString())
        condition.putString("PandaUid", uid.toString())

        subscribe(
            messageRepository.deleteMessages(context,condition),
            object : NetworkObserver<Any>() {
                override fun onSuccess(result: Any?) {
                    Toast.makeText(context, R.string.message_delete_success, Toast.LENGTH_SHORT)
                        .show()
                    // The view drops the row locally after a successful delete; a failure only
                    // shows a toast and leaves the list unchanged.
                    view?.removeItem(messageId)
                }

                override fun onError(err: ErrorEntity) {
                    Toast.makeText(context, R.string.message_delete_failed, Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }
}
