package com.dalneno.android.wefun.net

import android.os.Bundle
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.db.Material
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.net.request.local.SocialPostApi
import com.dalneno.android.wefun.net.request.local.MessageApi
import com.dalneno.http.HttpManager
import com.vellano.account.login.AccountManager
import com.vellano.account.login.api.AccountLogin
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.server.LocalServer

/** The requests that act for the signed-in user (a device/visitor sign-in on the local server). */
@RunWith(RobolectricTestRunner::class)
class SignedInRequestsTest {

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
    private val uid get() = LoginAuthen.instance.currentUser.userId

    @Before
    fun signIn() {
        AccountManager.getInstance().init(ctx, true)
        assertTrue(AccountLogin.loginByDevice(ctx))
        LoginAuthen.instance.initConfig(ctx)
    }

    private fun bundle(vararg kv: Pair<String, Any>) = Bundle().apply {
        kv.forEach { (k, v) -> if (v is Int) putInt(k, v) else if (v is Long) putLong(k, v) else putString(k, v.toString()) }
    }

    /** Runs the request off the main thread, as the presenters do (the Room DAO refuses the main thread). */
    private fun <T> Observable<T>.await(): T = subscribeOn(Schedulers.io()).blockingFirst()

    private fun publish(desc: String, toPost: Long = 0): Long {
        val r = HttpManager.createBasicRequest(ctx).baseUrl("https://forum.example/action.ashx/socialpostaction/2001")
                .addParam("Desc", desc).apply { if (toPost != 0L) addParam("CommentToResId", "$toPost") }
                .buildCall().execute(String::class.java)
        return JSONObject(r.json).getLong("ResId")
    }

    private fun ownPosts() = SocialPostApi().fetchPostList(ctx, bundle("PostResType" to 0, "PageIndex" to 1, "PageSize" to 10),
            "http://social.example/action.ashx/socialpostaction/2007").await()

    @Test
    fun ownPostsPageOneMergesPendingLocalPosts() {
        val published = publish("已经发出去的帖子")
        val dao = AppDB.getInstance(ctx).materialDao
        Observable.fromCallable {
            dao.insertMaterial(Material("local-1", 1000L, "还在上传的帖子", "0", 2, null, null, null, null, null, "", uid, 1))
            dao.insertMaterial(Material("local-2", 2000L, "已经发出去的帖子", "0", 2, published, null, null, null, null, "", uid, 3))
            dao.insertMaterial(Material("other", 3000L, "别人的帖子", "0", 2, null, null, null, null, null, "", uid + 1, 1))
        }.await()

        val page = ownPosts()
        assertTrue(page.isSuccess)
        assertEquals(listOf("还在上传的帖子", "已经发出去的帖子"), page.data!!.posts.map { it.desc })
        assertEquals("local-1", page.data!!.posts[0].tempId)
        assertEquals(published, page.data!!.posts[1].id)
        assertEquals(listOf("local-1"), Observable.fromCallable { dao.queryMaterials(2, uid).map { it.materialId } }.await())

        val second = SocialPostApi().fetchPostList(ctx, bundle("PostResType" to 0, "PageIndex" to 2, "PageSize" to 10),
                "http://social.example/action.ashx/socialpostaction/2007").await()
        assertTrue(second.data!!.posts.isEmpty())
    }

    @Test
    fun voteShowsInTheNextListAndDeleteRemovesThePost() {
        val sunset = server.posts().first { it["PostDesc"] == "周末的晚霞，太美了" }["PostId"].toString().toLong()
        SocialPostApi().vote(ctx, bundle("poid" to "$sunset", "uid" to "$uid", "votetype" to "1",
                "restype" to "75", "action" to "1")).await()
        val pics = SocialPostApi().fetchPostList(ctx, bundle("PageIndex" to 1, "PageSize" to 10, "PostResType" to 75004)).await()
        val post = pics.data!!.posts.first { it.id == sunset }
        assertEquals(3, post.likeNum)
        assertEquals(LikeState.LIKE, post.voteType)

        val mine = publish("马上删除")
        assertTrue(SocialPostApi().deletePost(ctx, bundle("PostId" to "$mine")).await().isSuccess)
        assertFalse(ownPosts().data!!.posts.any { it.id == mine })
        val comment = server.comments().first { it["CommentContent"] == "好看！" }["CommentId"].toString()
        val refused = SocialPostApi().deleteComment(ctx, bundle("commentid" to comment)).await()
        assertEquals(10009, refused.resultCode)
    }

    @Test
    fun myCommentsArriveAsACommentList() {
        val sunset = server.posts().first { it["PostDesc"] == "周末的晚霞，太美了" }["PostId"].toString().toLong()
        val id = publish("我的评论", sunset)
        val mine = SocialPostApi().getMyComments(ctx, bundle("PageIndex" to 1, "PageSize" to 10)).await().data!!
        assertEquals(listOf(id), mine.list.map { it.id })
        assertEquals(sunset, mine.list[0].parentContent!!.id)
        assertTrue(SocialPostApi().deleteComment(ctx, bundle("commentid" to "$id")).await().isSuccess)
        assertTrue(SocialPostApi().getMyComments(ctx, bundle("PageIndex" to 1, "PageSize" to 10)).await().data!!.list.isEmpty())
    }

    @Test
    fun messagesUnreadCountAndDeleteFollowTheServer() {
        val unread = { MessageApi().fetchUnreadCount(ctx, bundle("Type" to 1)).await().data }
        assertEquals(2, unread())
        val official = MessageApi().fetchMessages(ctx, bundle("Type" to 1, "PandaUid" to uid, "PageIndex" to 1,
                "PageSize" to 10)).await().data!!.list
        assertEquals(2, official.size)
        assertEquals(0, unread())

        assertTrue(MessageApi().deleteMessages(ctx, bundle("MessageIds" to "${official[0].messageId}", "PandaUid" to "$uid"))
                .await().isSuccess)
        val all = MessageApi().fetchMessageCentre(ctx, null).await().data!!
        assertEquals(listOf(official[1].messageId), all.list.map { it.messageId })
        assertFalse(all.existVote)
    }
}
