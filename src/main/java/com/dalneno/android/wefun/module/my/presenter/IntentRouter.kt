/*
 * Routes a JSON navigation payload to a screen. dispatch parses the payload once to read its
 * "func" and "url" keys, then compares func against the action constants. It either starts an
 * activity itself or hands the raw payload string to a private helper. Each helper parses that
 * string again for its own numeric id key and opens its screen only when the id is non-zero.
 * Everything lives in the companion object, so callers never create an instance.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.vellano.account.login.RegisterInfoActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.activity.CommonWebViewActivity
import com.dalneno.android.wefun.module.post.activity.CommentDetailsActivity
import com.dalneno.android.wefun.module.post.activity.PersonalInfoActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class IntentRouter {
    companion object {
        val detailAction = "intent.post.detail"//帖子详情
        private val detailCommentAction = "intent.post.detail.comment"//评论详情
        private val userProtocolAction = "intent.post.user.protocol"//用户协议
        private val personCenterAction = "intent.post.user.personcenter"//个人中心
        val topicAction = "intent.post.topic"//话题
        val messageWebAction = "intent.post.message.web"//消息中心web页
        val adOpenAppAction = "intent.post.ad.open.app"//打开app广告

        /**
         * Returns at once when context is null or uri is null or empty. If the payload is not
         * valid JSON, the failure is only logged, func stays empty, no branch matches and nothing
         * opens. An unknown func value also opens nothing. messageTitle is used only by the
         * message-center web branch.
         */
        fun dispatch(context: Context?, uri: String?, messageTitle: String?) {
            if (context == null || TextUtils.isEmpty(uri))
                return
            var func = ""
            var url = ""
            try {
                val obj = JSONObject(uri)
                func = obj.optString("func")
                try {
                    // optString does not throw for a missing key; it returns an empty string,
                    // which the web branch passes on unchanged as its URL.
                    url = obj.optString("url")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (func == IntentRouter.detailAction) { //帖子详情
                // uri!! cannot fail here because the early return already ruled out null.
                openPostDetail(context, uri!!)
            } else if (func == IntentRouter.detailCommentAction) { //评论详情
                openCommentDetail(context, uri!!)
            } else if (func == IntentRouter.userProtocolAction) {//用户协议
                // This branch uses nothing from the payload beyond func; the URL and title come
                // from string resources.
                val intent = Intent(context, RegisterInfoActivity::class.java)
                intent.putExtra("url", context.getString(R.string.config_register_info_url))
                intent.putExtra("title", context.getString(R.string.message_center_user_service_agreement))
                context.startActivity(intent)
            } else if (func == IntentRouter.personCenterAction) { //个人中心 详情页
                openPersonalInfo(context, uri!!)
            } else if (func == IntentRouter.topicAction) {//话题详情
                openTopic(context, uri!!)
            } else if (func == IntentRouter.messageWebAction) {//消息中心
                context.startActivity<CommonWebViewActivity>(CommonWebViewActivity.getUrlKey() to url, CommonWebViewActivity.getTitleKey() to messageTitle)
            }
        }

        /**
         * 跳转评论详情页
         */
        private fun openCommentDetail(context: Context, uri: String) {
            // Reads "resid", the same key the post branch uses; only func decides whether it names
            // a comment or a post.
            var commentId = 0L
            try {
                val obj = JSONObject(uri)
                commentId = obj.optLong("resid")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // optLong yields 0 both for a missing key and for an unparsable payload, so in either
            // case no screen opens.
            if (commentId == 0L) {
                return
            }
            context.startActivity<CommentDetailsActivity>("key_comment_id" to commentId)
        }

        /**
         * 解析话题id
         */
        private fun openTopic(context: Context, uri: String) {
            var tipId = 0L
            try {
                val obj = JSONObject(uri)
                tipId = obj.optLong("topicid")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (tipId == 0L) {
                return
            }
        }

        /**
         * 跳转帖子详情
         */
        private fun openPostDetail(context: Context, uri: String) {
            var postId = 0L
            try {
                val obj = JSONObject(uri)
                postId = obj.optLong("resid")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (postId == 0L) {
                return
            }

            // The id travels as a Long extra under "key_post_id", and the receiving activity has
            // to read the same key and type.
            context.startActivity<PostDetailsActivity>("key_post_id" to postId)

        }

        /**
         * 跳转个人中心
         */
        private fun openPersonalInfo(context: Context, uri: String) {
            var userId = 0L
            try {
                val jo = JSONObject(uri)
                // The user id comes from "uid", unlike the "resid" key in post and comment
                // payloads.
                userId = jo.optLong("uid")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (userId == 0L) {
                return
            }
            context.startActivity<PersonalInfoActivity>("key_user_id" to userId)
        }
    }

}
