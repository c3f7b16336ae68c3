/*
 * Builds the post and comment requests of the social and business endpoints, mostly as cold
 * Observables whose subscribe body runs one blocking call and emits one response; fetchComment and
 * getMyPosts block their caller directly instead. For the 2007 URL, fetchPostList merges the
 * current user's locally stored materials into the first page and prunes the database as it goes.
 * getPostDetail and observeCommentDetail chain a second comment-list request in map after the
 * first reply, sending the same bundle to both. When no user is logged in, deletePost,
 * deleteComment and vote call login and then complete without emitting.
 */
package com.dalneno.android.wefun.net.request.local

import android.content.Context
import android.os.Bundle
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.CommentResponse
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.PostResponse
import com.dalneno.android.wefun.net.request.BaseRequest
import com.dalneno.http.HttpManager
import com.dalneno.http.core.HttpResponse
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Function

/**
 * 获取和构建“发帖”、“评论”相关的网络请求
 */

class SocialPostApi : BaseRequest<PostListResponse>("http://social.example/action.ashx/socialpostaction/2003") {

    /**
     * url defaults to the 2004 list, and getRecommendPosts passes 2003; only a caller passing the
     * 2007 URL gets the login refresh and the material merge below. On the 2007 URL the first-page
     * check dereferences bundle with !!, so a null bundle there ends the stream with onError.
     */
    fun fetchPostList(ctx: Context, bundle: Bundle?, url: String = "http://social.example/action.ashx/socialpostaction/2004"): Observable<HttpResponse<PostListResponse>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<PostListResponse>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<PostListResponse>>) {
                if (url == "http://social.example/action.ashx/socialpostaction/2007") {
                    if (LoginAuthen.instance.isLoggedIn){
                        LoginAuthen.instance.initConfig(ctx)
                    }
                }
                val request = HttpManager.createBasicRequest(ctx)
                        .baseUrl(url)

                applyBundle(request, bundle)
                // Blocking call; an exception it throws inside create goes to the subscriber's
                // onError.
                val response = request.buildCall().execute(PostListResponse::class.java)
                /**
                 *  查找db并配置相关信息
                 * （0）已就绪：从db删除；
                 * （1）待发送（正在发送状态）：显示在第一帖； （2）待发送（发送失败状态）：显示在第一帖；
                 * （3）待发送（已发送待同步状态）：判断Post是否出现在本次请求返回的帖子中。如果出现，则从db删除，否则显示。
                 */
                if(url == "http://social.example/action.ashx/socialpostaction/2007"){
                    // The merge runs only when the reply has data and the bundle asks for
                    // PageIndex 1, so later pages are never changed; posts is forced with !!, so
                    // data without a post list fails the stream.
                    if (response.data != null ) {
                        if (bundle!!.getInt("PageIndex") == 1) {
                            // Reads materials for the logged-in user's id; an empty result leaves
                            // the reply as the server sent it.
                            val materials = AppDB.getInstance(ctx).materialDao.queryMaterials(2,
                                    LoginAuthen.instance.currentUser.userId)
                            if (!materials.isEmpty()) {
                                // Walks from the last material to the first while each listed one
                                // is inserted at index 0, so listed materials keep their DB order
                                // at the top: materials [A, B, C], all listed, give [A, B, C,
                                // post1, post2, ...].
                                var index = materials.size - 1
                                while (index >= 0) {
                                    val material = materials[index]
                                    // The upload service's status is checked first; the postId
                                    // lookup below runs only when it has no status for this
                                    // fileId.
                                    val status = PublishService.instance.queryMaterialStatus(material.fileId)
                                    if (status != null) {
                                        if (status.isReady) {
                                            // A ready upload is deleted from the DB and left out
                                            // of the list.
                                            AppDB.getInstance(ctx).materialDao.deleteMaterial(material.materialId)
                                            Logger.debug("material(" + material.fileId + ") has been ready, removing from db", tag = "dev")
                                        } else if (status.isFailed) {
                                            // A failed upload has its status written to the DB as
                                            // well as listed; the other branch below sets the
                                            // status only on the in-memory material.
                                            material.status = status.status
                                            AppDB.getInstance(ctx).materialDao.updateStatus(material.materialId, material.status)
                                            response.data?.posts!!.add(0, material.toPost())
                                        } else {
                                            material.status = status.status
                                            response.data?.posts!!.add(0, material.toPost())
                                        }
                                    } else if (material.postId != null && material.postId!! > 0L) {
                                        // Reached only when the upload service has no status and
                                        // postId is above 0; only this first page is searched, so
                                        // postId 42 against page ids [42, 7] deletes the material,
                                        // while against [7, 9] it stays listed even if post 42
                                        // sits on a later page.
                                        var isFound: Post? = null
                                        for (post in response.data?.posts!!) {
                                            if (post.id == material.postId!!) {
                                                isFound = post
                                                break
                                            }
                                        }
                                        if (isFound != null) {
                                            AppDB.getInstance(ctx).materialDao.deleteMaterial(material.materialId)
                                            Logger.debug("material(" + material.materialId + ") has post successfully", tag = "dev")
                                        } else {
                                            response.data?.posts!!.add(0, material.toPost())
                                        }
                                    } else {
                                        // No status and no positive postId: the material is listed
                                        // and kept in the DB.
                                        response.data?.posts!!.add(0, material.toPost())
                                    }
                                    index--
                                }
                            }
                        }
                    }
                }

                // Unless something above threw, every path, including other URLs and later pages,
                // emits one response and then completes.
                emitter.onNext(response)
                emitter.onComplete()
            }
        })
    }

    /**
     * Blocks the calling thread and skips initConfig, asking the 2007 list for page 1 with size 5;
     * no local materials are merged. Any exception, including the !! on missing data, is printed
     * and turns into null, so null means either a failure or a reply whose posts list is null.
     */
    fun getMyPosts(ctx: Context): ArrayList<Post>? {
        try {
            val response = HttpManager.createBasicRequest(ctx)
                    .baseUrl("http://social.example/action.ashx/socialpostaction/2007")
                    .addIntParam("PageIndex", 1)
                    .addIntParam("PageSize", 5)
                    .addIntParam("PostResType", 0)
                    .buildCall()
                    .execute(PostListResponse::class.java)
            return response.data!!.posts
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun getRecommendPosts(ctx: Context, bundle: Bundle?): Observable<HttpResponse<PostListResponse>> {
        // Goes through fetchPostList with the 2003 URL, so neither the login refresh nor the
        // material merge runs.
        return fetchPostList(ctx, bundle, "http://social.example/action.ashx/socialpostaction/2003")
    }

    /**
     * Emits the raw 2006 reply; unlike getPostDetail, data may be null and no comments are
     * fetched.
     */
    fun getPost(ctx: Context, bundle: Bundle?): Observable<HttpResponse<Post>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<Post>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<Post>>) {
                val request = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2006")

                applyBundle(request, bundle)
                val response = request.buildCall().execute(Post::class.java)
                emitter.onNext(response)
                emitter.onComplete()
            }
        })
    }

    /**
     * Runs two blocking requests in order, 2006 for the post inside create and then 2010 for its
     * comments inside map, both built from the same bundle.
     */
    fun getPostDetail(ctx: Context, bundle: Bundle?): Observable<HttpResponse<PostResponse>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<Post>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<Post>>) {
                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2006")

                applyBundle(builder, bundle)
                val request = builder.buildCall()
                val response = request.execute(Post::class.java)
                // Missing data is replaced by an empty Post so the !! in map cannot fail on it;
                // whether that post skips the comment request depends on its id being -1.
                if (response.data == null) {
                    response.data = Post()
                }

                emitter.onNext(response)
                emitter.onComplete()
            }
        }).map(object : Function<HttpResponse<Post>, HttpResponse<PostResponse>> {
            override fun apply(r: HttpResponse<Post>): HttpResponse<PostResponse> {
                val p = r.data!!
                val h = HttpResponse<PostResponse>()
                // Any id other than -1 triggers the 2010 request below.
                if (p.id == -1L) {
                    // No post to list comments for: the 2006 reply's own result (an error reply stays an error).
                    val materialCommentList = CommentListResponse()
                    h.data = PostResponse(p, materialCommentList)
                    h.resultCode = r.resultCode
                    h.resultMessage = r.resultMessage
                    return h
                }

                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2010")

                applyBundle(builder, bundle)
                val request = builder.buildCall()
                val response = request.execute(CommentListResponse::class.java)

                // A comment-list reply without data throws here, and the stream ends in onError
                // instead of emitting the post alone.
                val commentListResponse = response.data!!
                h.data = PostResponse(p, commentListResponse)
                // On this path the result code and message are the 2010 reply's; the 2006 reply's
                // code is not carried over.
                h.resultCode = response.resultCode
                h.resultMessage = response.resultMessage
                return h
            }
        })
    }

    /**
     * Same two-step shape as getPostDetail: the 2012 comment first, then the 2010 list for it,
     * both built from the same bundle.
     */
    fun observeCommentDetail(ctx: Context, bundle: Bundle?): Observable<HttpResponse<CommentResponse>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<Comment>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<Comment>>) {
                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2012")

                applyBundle(builder, bundle)
                val request = builder.buildCall()

                val response = request.execute(Comment::class.java)
                // Missing data is replaced by an empty Comment so the !! in map holds.
                if (response.data == null) {
                    response.data = Comment()
                }
                emitter.onNext(response)
                emitter.onComplete()
            }
        }).map(object : Function<HttpResponse<Comment>, HttpResponse<CommentResponse>> {
            override fun apply(r: HttpResponse<Comment>): HttpResponse<CommentResponse> {
                val c = r.data!!
                val h = HttpResponse<CommentResponse>()
                if (c.id == -1L) {
                    // No comment to list replies for: the 2012 reply's own result (an error reply stays an error).
                    val materialCommentList = CommentListResponse()
                    h.data = CommentResponse(c, materialCommentList)
                    h.resultCode = r.resultCode
                    h.resultMessage = r.resultMessage
                    return h
                }

                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2010")

                applyBundle(builder, bundle)
                val request = builder.buildCall()

                val commentListResponse = request.execute(CommentListResponse::class.java)
                // Missing list data throws here and ends the stream with onError; on success the
                // result code and message come from this 2010 reply.
                val commentList = commentListResponse.data!!
                h.data = CommentResponse(c, commentList)
                h.resultCode = commentListResponse.resultCode
                h.resultMessage = commentListResponse.resultMessage
                return h
            }
        })
    }

    /**
     * Emits the raw 2010 reply, with no default for missing data.
     */
    fun getCommentList(ctx: Context, bundle: Bundle?): Observable<HttpResponse<CommentListResponse>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<CommentListResponse>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<CommentListResponse>>) {
                val request = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2010")

                applyBundle(request, bundle)
                val response = request.buildCall().execute(CommentListResponse::class.java)
                emitter.onNext(response)
                emitter.onComplete()
            }
        })
    }

    /**
     * 获取评论详情
     */
    fun fetchComment(ctx: Context, commentId: Long): Comment? {
        // Blocks the caller and builds its own bundle holding only CommentId; exceptions from
        // execute reach the caller uncaught, and a reply without data returns null.
        val bundle = Bundle()
        bundle.putLong("CommentId", commentId)
        val builder = HttpManager.createBasicRequest(ctx)
                .baseUrl("http://social.example/action.ashx/socialpostaction/2012")
        applyBundle(builder, bundle)
        val response = builder.buildCall().execute(Comment::class.java)
        return response.data
    }

    /**
     * Emits the raw 2012 reply; unlike observeCommentDetail, there is no default data and no reply
     * list.
     */
    fun observeComment(ctx: Context, bundle: Bundle?): Observable<HttpResponse<Comment>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<Comment>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<Comment>>) {
                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2012")
                applyBundle(builder, bundle)
                emitter.onNext(builder.buildCall().execute(Comment::class.java))
                emitter.onComplete()
            }
        })
    }


    /**
     * Emits the 2014 comment list as returned, with no login check.
     */
    fun getMyComments(ctx: Context, bundle: Bundle?): Observable<HttpResponse<CommentListResponse>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<CommentListResponse>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<CommentListResponse>>) {
                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2014")
                applyBundle(builder, bundle)
                emitter.onNext(builder.buildCall().execute(CommentListResponse::class.java))
                emitter.onComplete()
            }
        })
    }

    /**
     * Needs a logged-in user: otherwise login(null) is called and the stream completes with no
     * item, so the subscriber sees completion without onNext and nothing is sent.
     */
    fun deletePost(ctx: Context, bundle: Bundle?): Observable<HttpResponse<Any>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<Any>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<Any>>) {
                if (LoginAuthen.instance.isLoggedIn) {
                    LoginAuthen.instance.initConfig(ctx)
                } else {
                    LoginAuthen.instance.login(null)
                    emitter.onComplete()
                    return
                }

                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2002")
                applyBundle(builder, bundle)
                emitter.onNext(builder.buildCall().execute(Any::class.java))
                emitter.onComplete()

            }
        })
    }

    fun deleteComment(ctx: Context, bundle: Bundle?): Observable<HttpResponse<Any>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<Any>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<Any>>) {
                if (LoginAuthen.instance.isLoggedIn) {
                    LoginAuthen.instance.initConfig(ctx)
                } else {
                    LoginAuthen.instance.login(null)
                    emitter.onComplete()
                    return
                }


                // Unlike deletePost, this goes to the business host as a screen request with
                // encryption turned off, set before baseUrl.
                val builder = HttpManager.createScreenRequest(ctx)
                        .setEncrypt(false)
                        .baseUrl("http://business.example/action/businessaction/1023")
                applyBundle(builder, bundle)
                emitter.onNext(builder.buildCall().execute(Any::class.java))
                emitter.onComplete()

            }
        })
    }

    /**
     * Same login gate as deletePost: a logged-out subscriber gets a bare completion.
     */
    fun vote(ctx: Context, bundle: Bundle?): Observable<HttpResponse<Any>> {
        return Observable.create(object : ObservableOnSubscribe<HttpResponse<Any>> {
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<Any>>) {
                if (LoginAuthen.instance.isLoggedIn) {
                    LoginAuthen.instance.initConfig(ctx)
                } else {
                    LoginAuthen.instance.login(null)
                    emitter.onComplete()
                    return
                }


                // Sent to business action 1025 as an unencrypted screen request, like
                // deleteComment.
                val builder = HttpManager.createScreenRequest(ctx)
                        .setEncrypt(false)
                        .baseUrl("http://business.example/action/businessaction/1025")
                applyBundle(builder, bundle)
                emitter.onNext(builder.buildCall().execute(Any::class.java))
                emitter.onComplete()

            }
        })
    }

    /**
     * Emits the 2018 comment list as returned, with no login check and no default for missing
     * data.
     */
    fun getVideoComments(ctx: Context, bundle: Bundle?): Observable<HttpResponse<CommentListResponse>> {
        return Observable.create(object: ObservableOnSubscribe<HttpResponse<CommentListResponse>>{
            override fun subscribe(emitter: ObservableEmitter<HttpResponse<CommentListResponse>>) {
                val builder = HttpManager.createBasicRequest(ctx)
                        .baseUrl("http://social.example/action.ashx/socialpostaction/2018")
                applyBundle(builder, bundle)
                emitter.onNext(builder.buildCall().execute(CommentListResponse::class.java))
                emitter.onComplete()
            }

        })
    }

}
