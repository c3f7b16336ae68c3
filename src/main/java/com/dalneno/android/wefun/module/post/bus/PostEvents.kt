/*
 * Publishes post and comment events on the shared RxBus and subscribes screens to them. Send
 * methods copy the counters of a Post or Comment into an info object, or wrap only an id for
 * deletions. Each subscribe method filters the bus by event class and delivers on the Android main
 * thread to one of this package's Consumer classes. It adds the Disposable to the caller's
 * CompositeDisposable, so clearing that composite ends every subscription made here, and also
 * returns it so one subscription can be ended early.
 */
package com.dalneno.android.wefun.module.post.bus

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.Post
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import android.os.Message

/**
 * 帖子和评论相关事件的发送和订阅
 * */
object PostEvents {

    /**
     * 发送帖子更新信息
     * */
    fun sendPostUpdate(post: Post): Unit {
        // Only the id, the share, comment, like and unlike counts and the vote type are carried.
        // Each subscriber compares the id with its own posts, so one send updates every subscribed
        // screen showing this post.
        val info = PostRelatedInfo(post.id, post.shareNum, post.commentNum, post.voteType, post.likeNum, post.unlikeNum)
        RxBus.getInstance().send(info)
    }

    /**
     * 发送帖子被删除信息
     * */
    fun sendPostDelete(id: Long): Unit {
        // Only the id travels; PostRemover looks it up in each subscribed list.
        val info = PostDeleteInfo(id)
        RxBus.getInstance().send(info)
    }

    /**
     * 发送评论更新信息
     * */
    fun sendCommentUpdate(comment: Comment): Unit {
        // There is no comment count here, unlike the post snapshot; the comment consumers copy
        // exactly these four values.
        val info = CommentRelatedInfo(comment.id, comment.shareNum, comment.voteType, comment.likeNum, comment.unlikeNum)
        RxBus.getInstance().send(info)
    }

    /**
     * 发送评论被删除信息
     * */
    fun sendCommentDelete(id: Long): Unit {
        val info = CommentDeleteInfo(id)
        RxBus.getInstance().send(info)
    }


    /**
     * 订阅帖子信息更新
     * 评论、点赞和转发后，相关信息的刷新(使用当前被操作的对象)
     * */
    fun subscribePostUpdate(mCompositeDisposable: CompositeDisposable,
                               post: Post,
                               postView: View): Disposable {
        // The main-thread hop matters because PostRefresher writes to CheckBoxes.
        val disposable = RxBus.getInstance()
                .observeType(PostRelatedInfo::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PostRefresher(post, postView))

        mCompositeDisposable.add(disposable)
        return disposable
    }

    /**
     * 订阅帖子信息更新
     * 评论、点赞和转发后，相关信息的刷新(使用指定的列表)
     * */
    fun subscribePostListUpdate(mCompositeDisposable: CompositeDisposable,
                            list: ArrayList<Post>?, adapter: RecyclerView.Adapter<*>):Disposable {
        // Every PostRelatedInfo reaches this list whatever screen sent it, and the updater
        // refreshes the adapter even when no post matches.
        val disposable = RxBus.getInstance()
                .observeType(PostRelatedInfo::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PostListUpdater(list, adapter))

        mCompositeDisposable.add(disposable)
        return disposable
    }

    /**
     * 订阅帖子删除事件
     * */
    fun subscribePostDelete(mCompositeDisposable: CompositeDisposable,
                            list: ArrayList<Post>?,
                            adapter: RecyclerView.Adapter<*>,
                            afterDeleteCallback: () -> Unit):Disposable{
        // afterDeleteCallback is passed to PostRemover, which runs it only after an actual
        // removal.
        val disposable = RxBus.getInstance()
                .observeType(PostDeleteInfo::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PostRemover(list, adapter, afterDeleteCallback))

        mCompositeDisposable.add(disposable)
        return disposable
    }

    /**
     * 订阅帖子信息的更新
     * 接收到新发送成功，和之前发送的一样的帖子后，相关信息刷新
     * 是否应该将新增的帖子插入到适当的位置？
     * */
    fun subscribePostListMessage(mCompositeDisposable: CompositeDisposable, list: ArrayList<Post>?, adapter: RecyclerView.Adapter<*>):Disposable{
        // Takes every android.os.Message on the bus; PostUpdateHandler acts only on what code
        // 100004, so Messages sent for comments also reach it and just cause an adapter refresh.
        val disposable = RxBus.getInstance()
                .observeType(Message::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PostUpdateHandler(list, adapter))

        mCompositeDisposable.add(disposable)
        return disposable
    }


    /**
     * 订阅评论信息更新
     * 点赞和转发后，相关信息的刷新(使用当前被操作的对象)
     * */
    fun subscribeCommentUpdate(mCompositeDisposable: CompositeDisposable,
                               comment: Comment,
                               commentView: View): Disposable {

        // One Comment is bound to one View; the refresher ignores info carrying another id.
        val disposable = RxBus.getInstance()
                .observeType(CommentRelatedInfo::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CommentRefresher(comment, commentView))

        mCompositeDisposable.add(disposable)
        return disposable
    }

    /**
     * 订阅评论信息更新
     * 点赞和转发后，相关信息的刷新(使用指定的列表)
     * */
    fun subscribeCommentListUpdate(mCompositeDisposable: CompositeDisposable,
                                list: ArrayList<Comment>?, adapter: RecyclerView.Adapter<*>):Disposable {
        // Shares the CommentRelatedInfo stream with subscribeCommentUpdate, so one send updates
        // both a single view and a list.
        val disposable = RxBus.getInstance()
                .observeType(CommentRelatedInfo::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CommentListUpdater(list, adapter))

        mCompositeDisposable.add(disposable)
        return disposable
    }

    /**
     * 订阅评论删除事件
     * */
    fun subscribeCommentDelete(mCompositeDisposable: CompositeDisposable,
                            list: ArrayList<Comment>?,
                            adapter: RecyclerView.Adapter<*>,
                            afterDeleteCallback: () -> Unit):Disposable{
        val disposable = RxBus.getInstance()
                .observeType(CommentDeleteInfo::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CommentRemover(list, adapter, afterDeleteCallback))

        mCompositeDisposable.add(disposable)
        return disposable
    }

    /**
     * 订阅评论信息的增加和更新
     * 如果是属于该帖子和父评论的新增评论，将其插入评论集合的第一条
     * 如果是更新已有的的临时评论，则根据临时评论的id，找到该项所在的位置并进行更新
     * 一个订阅处理两种更新方式
     * */
    fun subscribeCommentAdd(mCompositeDisposable: CompositeDisposable, postId: Long, parentId: Long, list: ArrayList<Comment>?, adapter: RecyclerView.Adapter<*>, afterAddCallback: () -> Unit): Disposable {
        // The same Message stream also feeds subscribePostListMessage; CommentAddHandler acts on
        // codes 100000 and 100001 and calls afterAddCallback only after inserting at the head.
        val disposable = RxBus.getInstance()
                .observeType(Message::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CommentAddHandler(postId, parentId, list, adapter, afterAddCallback))
        mCompositeDisposable.add(disposable)
        return disposable
    }

}
