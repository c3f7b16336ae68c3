package com.dalneno.android.wefun.module.post

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.net.request.local.SocialPostApi
import com.dalneno.android.wefun.module.post.PostScreens.app
import com.dalneno.android.wefun.module.post.PostScreens.commentId
import com.dalneno.android.wefun.module.post.PostScreens.listTexts
import com.dalneno.android.wefun.module.post.PostScreens.postId
import com.dalneno.android.wefun.module.post.PostScreens.publish
import com.dalneno.android.wefun.module.post.PostScreens.server
import com.dalneno.android.wefun.module.post.PostScreens.signIn
import com.dalneno.android.wefun.module.post.PostScreens.openFromMain
import com.dalneno.android.wefun.module.post.PostScreens.waitFor
import com.dalneno.android.wefun.module.post.activity.CommentDetailsActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.LocalServer
import java.net.URI

/** Post details and the comment thread, opened from MainActivity's key_post_id / key_comment_id. */
@RunWith(RobolectricTestRunner::class)
class PostDetailsTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = PostScreens.startServer()
        @AfterClass @JvmStatic fun stop() = PostScreens.stopServer()
    }

    @After
    fun signOut() = PostScreens.signOut()

    @Test
    fun postIdFromMainShowsThePostAndItsComments() {
        val details = openFromMain("key_post_id", postId("周末的晚霞，太美了"), PostDetailsActivity::class.java)
        val list = details.findViewById<RecyclerView>(R.id.post_details_recycler_view)
        assertTrue(waitFor { listTexts(list).contains("在哪里拍的？") })
        val texts = listTexts(list)
        assertEquals("帖子详情", details.findViewById<TextView>(R.id.common_top_title_view).text.toString())
        assertTrue(texts.toString(), texts.containsAll(listOf("小雨", "周末的晚霞，太美了", "好看！", "在哪里拍的？")))
    }

    @Test
    fun postWithoutCommentsShowsTheNoCommentTip() {
        val details = openFromMain("key_post_id", postId("分享一句话：开心最重要"), PostDetailsActivity::class.java)
        val list = details.findViewById<RecyclerView>(R.id.post_details_recycler_view)
        assertTrue(waitFor { listTexts(list).contains("还没有评论，快来抢沙发吧") })
    }

    @Test
    fun commentIdFromMainShowsTheCommentAndItsReplies() {
        val thread = openFromMain("key_comment_id", commentId("在哪里拍的？"), CommentDetailsActivity::class.java)
        val list = thread.findViewById<RecyclerView>(R.id.comment_details_recycler_view)
        assertTrue(waitFor { listTexts(list).contains("海边") })
        assertEquals("评论详情", thread.findViewById<TextView>(R.id.common_top_title_view).text.toString())
        assertTrue(listTexts(list).toString(), listTexts(list).containsAll(listOf("糖糖", "在哪里拍的？", "小雨", "海边")))
    }

    @Test
    fun detailsOfAPostDeletedOnTheServerClose() {
        signIn()
        val id = publish("发完就删的帖子")
        assertTrue(SocialPostApi().deletePost(PostScreens.app, Bundle().apply { putString("PostId", "$id") }).blockingFirst().isSuccess)
        val details = openFromMain("key_post_id", id, PostDetailsActivity::class.java)
        assertTrue(waitFor { details.isFinishing })
        assertEquals("内容不存在或已删除", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailsOfAMissingCommentClose() {
        val thread = openFromMain("key_comment_id", 424242L, CommentDetailsActivity::class.java)
        assertTrue(waitFor { thread.isFinishing })
    }

    @Test
    fun postIdWhoseFirstLoadFailsShowsTheRetryTip() {
        val id = postId("周末的晚霞，太美了")
        // the server goes away while the device still reports a network; a fresh one takes its port after
        val port = URI(server.baseUrl()).port
        server.stop()
        try {
            val details = openFromMain("key_post_id", id, PostDetailsActivity::class.java)
            val tips = details.findViewById<View>(R.id.post_details_tips_view)
            assertTrue(waitFor { tips.findViewById<View>(R.id.common_tips_button).visibility == View.VISIBLE })
            assertEquals(View.VISIBLE, tips.visibility)
            assertEquals("网络不给力，请检查网络", tips.findViewById<TextView>(R.id.common_tips_text).text.toString())
        } finally {
            PostScreens.server = LocalServer.start(port)
        }
    }

    @Test
    fun commentTypedInTheDetailsIsStoredUnderThatPost() {
        signIn()
        val id = publish("等一条评论的帖子")
        val details = openFromMain("key_post_id", id, PostDetailsActivity::class.java)
        val list = details.findViewById<RecyclerView>(R.id.post_details_recycler_view)
        assertTrue(waitFor { listTexts(list).contains("还没有评论，快来抢沙发吧") })
        details.findViewById<View>(R.id.tv_input_hint).performClick()
        PostScreens.idle()
        val input = shadowOf(app).latestPopupWindow.contentView
        input.findViewById<EditText>(R.id.et_comment_content).setText("沙发是我的")
        Thread.sleep(600) // the double-tap guard
        input.findViewById<View>(R.id.tv_publish_comment).performClick()
        assertTrue(waitFor { server.comments().any { it["CommentContent"] == "沙发是我的" } })
        assertEquals(id, (server.comments().first { it["CommentContent"] == "沙发是我的" }["PostId"] as Number).toLong())
    }
}
