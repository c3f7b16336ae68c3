package com.dalneno.android.wefun.net

import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.comment.PostResponse
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.net.request.local.SocialFeedApi
import com.dalneno.android.wefun.net.request.local.SocialPostApi
import com.dalneno.android.wefun.net.request.local.MessageApi
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.LocalServer

/** The net/ requests against the local server: typed replies through ResultValidator, and error codes. */
@RunWith(RobolectricTestRunner::class)
class SocialPostApiTest {

    companion object {
        private lateinit var server: LocalServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = LocalServer.start(0)
            System.setProperty("wefun.server", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("wefun.server")
            server.stop()
        }
    }

    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun bundle(vararg kv: Pair<String, Any>) = Bundle().apply {
        kv.forEach { (k, v) -> if (v is Int) putInt(k, v) else if (v is Long) putLong(k, v) else putString(k, v.toString()) }
    }

    private fun idOf(list: List<Map<String, Any>>, key: String, text: String) =
            (list.first { it[key] == text }["PostId".takeIf { key == "PostDesc" } ?: "CommentId"] as Number).toLong()

    @Test
    fun feedPagesArriveAsTypedPosts() {
        val pics = SocialPostApi().fetchPostList(ctx, bundle("PageIndex" to 1, "PageSize" to 10, "PostResType" to 75004)).blockingFirst()
        assertTrue(pics.isSuccess)
        assertEquals(listOf("遛狗遇到的小伙伴", "第一次做蛋糕，成功！", "周末的晚霞，太美了"), pics.data!!.posts.map { it.desc })
        val sunset = pics.data!!.posts.last()
        assertEquals("小雨", sunset.user!!.userName)
        assertEquals(2, sunset.likeNum)
        assertEquals(ResourceType.PIC, sunset.resources!![0].resType)
        assertEquals(480, sunset.resources!![0].thumbWidth)
        assertEquals(360, sunset.resources!![0].thumbHeight)

        val first = SocialPostApi().getRecommendPosts(ctx, bundle("PageIndex" to 1, "PageSize" to 4)).blockingFirst().data!!
        val second = SocialPostApi().getRecommendPosts(ctx, bundle("PageIndex" to 2, "PageSize" to 4)).blockingFirst().data!!
        assertTrue(first.hasNext())
        assertFalse(second.hasNext())
        assertEquals(6, (first.posts + second.posts).map { it.id }.toSet().size)
    }

    @Test
    fun postDetailAndCommentThreadCarryTheirComments() {
        val postId = idOf(server.posts(), "PostDesc", "周末的晚霞，太美了")
        val detail = SocialPostApi().getPostDetail(ctx, bundle("PostId" to postId, "ObjectId" to postId, "ObjectType" to 1,
                "SortType" to 2, "PageIndex" to 1, "PageSize" to 10)).blockingFirst()
        assertTrue(detail.isSuccess)
        assertEquals("周末的晚霞，太美了", detail.data!!.post.desc)
        val comments = detail.data!!.commentListResponse.list
        assertEquals(listOf("在哪里拍的？", "好看！"), comments.map { it.content })
        assertEquals("海边", comments[0].childComments!![0].content)
        assertEquals("糖糖", comments[0].childComments!![0].replyUser!!.userName)

        val commentId = comments[0].id
        val thread = SocialPostApi().observeCommentDetail(ctx, bundle("CommentId" to commentId, "ObjectId" to commentId,
                "ObjectType" to 2, "SortType" to 2, "PageIndex" to 1, "PageSize" to 10)).blockingFirst().data!!
        assertEquals("在哪里拍的？", thread.comment.content)
        assertEquals(postId, thread.comment.parentContent!!.id)
        assertEquals(listOf("海边"), thread.commentListResponse.list.map { it.content })

        val one = SocialPostApi().observeComment(ctx, bundle("CommentId" to commentId)).blockingFirst().data!!
        assertEquals(1, one.replyNum)
        val page = SocialPostApi().getCommentList(ctx, bundle("ObjectId" to postId, "ObjectType" to 1, "SortType" to 4,
                "PageIndex" to 1, "PageSize" to 10)).blockingFirst().data!!
        assertEquals("好看！", page.list[0].content)
    }

    @Test
    fun profileSummaryCommentSummariesAndMessagesByType() {
        val me = SocialFeedApi().getUserProfile(ctx, bundle("uid" to "1001")).blockingFirst().data!!
        assertEquals("小雨", me.userName)
        assertEquals(2, me.postCount)
        assertEquals(2, me.likeCount)
        assertEquals("喜欢拍晚霞", me.signature)

        val postId = idOf(server.posts(), "PostDesc", "周末的晚霞，太美了")
        val summaries = SocialPostApi().getVideoComments(ctx, bundle("ParentResId" to postId, "ParentResType" to 1,
                "PageIndex" to 1, "PageSize" to 50)).blockingFirst().data!!
        assertTrue(summaries.list.isEmpty()) // its comments hold no video

        val notices = MessageApi().fetchMessages(ctx, bundle("Type" to 2, "PandaUid" to 1003L, "PageIndex" to 1,
                "PageSize" to 10)).blockingFirst().data!!
        assertEquals(1, notices.list.size)
        assertEquals("审核通知", notices.list[0].messageTitle)
    }

    @Test
    fun errorReplyReachesTheCallerAsError() {
        var error: ErrorEntity? = null
        var post: PostResponse? = null
        val presenter = object : BasePresenter<Any>() {}
        presenter.subscribe(SocialPostApi().getPostDetail(ctx, bundle("PostId" to 424242L, "ObjectId" to 424242L, "ObjectType" to 1,
                "SortType" to 2, "PageIndex" to 1, "PageSize" to 10)), object : NetworkObserver<PostResponse>() {
            override fun onSuccess(t: PostResponse) { post = t }
            override fun onError(err: ErrorEntity) { error = err }
        })
        val until = System.currentTimeMillis() + 10_000
        while (error == null && post == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(post)
        assertEquals(2006001, error!!.code)
        assertEquals("内容不存在或已删除", error!!.message)
    }
}
