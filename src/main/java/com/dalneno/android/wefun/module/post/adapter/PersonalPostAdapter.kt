/*
 * Binds the signed-in user's own posts into a RecyclerView. Each row first gets the shared fields
 * from PostItemBinder.bind, then behaviour that depends on the post's state. Posts with a
 * non-positive id are local uploads keyed by tempId: they show as publishing while PublishService
 * reports them pending, and otherwise as failed with retry and delete actions. Rejected posts
 * offer wait, delete-only or delete-and-republish. Posts under review answer interaction with a
 * toast, and the rest open the details screen. The adapter removes rows from the caller's list,
 * and the context must be an Activity because dialogs, runOnUiThread and finish cast it.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.common.util.BackgroundExecutor
import com.dalneno.android.common.util.DisplayUtil
import com.dalneno.android.common.util.ImageUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.ReviewStatus
import com.dalneno.android.wefun.db.AppDB
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.common.DialogHelper
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import com.dalneno.android.wefun.module.post.bus.PostItemBinder
import com.dalneno.android.wefun.module.post.presenter.PostListPresenter
import com.dalneno.android.wefun.module.post.view.PostStateTipsView
import com.dalneno.android.wefun.module.post.view.PublishState
import com.dalneno.android.wefun.module.upload.UploadActivity
import com.dalneno.android.wefun.module.upload.file.PublishService
import com.dalneno.android.wefun.util2.TimeFormatter
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 个人发表文章
 */
class PersonalPostAdapter(
    private val context: Context,
    itemsList: ArrayList<Post>,
    private val presenter: PostListPresenter
) : RecyclerView.Adapter<PersonalPostAdapter.PersonalPostViewHolder>() {
    /**
     * Holds the same ArrayList that was passed in, not a copy, so removals here change the
     * caller's list and the notify calls must match them.
     */
    private val items = itemsList
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalPostViewHolder {
        val inflater = LayoutInflater.from(context)
        // Inflates against the parent without attaching, so the root gets
        // RecyclerView.LayoutParams; the cast in onBindViewHolder needs them.
        val view = inflater.inflate(R.layout.personal_info_list_item, parent, false)
        return PersonalPostViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PersonalPostViewHolder, position: Int) {
        val item = items[position]
        // Shared binding runs first; a view keeps only one OnClickListener, so every listener set
        // below replaces any that bind put on the same view.
        PostItemBinder.bind(context, holder, item, presenter)

        // Only the first row gets a 5dp top margin, converted to pixels for the device density.
        if (position == 0) {
            val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
            layoutParams.topMargin = DisplayUtil.dpToPx(5f)
        }

        holder.publishTime.visibility = View.VISIBLE

        // The author area gets a do-nothing listener, so in the personal list a tap there is
        // consumed and nothing happens.
        holder.userLayout.setOnClickListener(NoOpClickListener)

        // The publish-state section is skipped as a whole once a pending upload is shown
        run publishState@{
            // A non-positive id takes the local-upload path keyed by tempId, and a positive id
            // takes the review-status path in the else branch.
            if (item.id <= 0) {
                holder.publishStateLayout.visibility = View.VISIBLE
                // INVISIBLE, not GONE, so the row keeps its height whichever state layout is
                // shown.
                holder.deniedLayout.visibility = View.INVISIBLE

                // With a null tempId the pending check is skipped, and the post falls through to
                // the failed state.
                if (item.tempId != null) {
                    // The post shows as publishing when the service still has the tempId pending
                    // or the post is already marked published.
                    if (PublishService.instance.isPendingId(item.tempId!!) ||
                        item.isStatusPublished
                    ) {
                        holder.publishStateLayout.setOnClickListener {
                            val toast =
                                Toast.makeText(context, R.string.common_processing, Toast.LENGTH_SHORT)
                            toast.show()
                        }

                        holder.publishTipsView.showState(PublishState.PUBLISHING)
                        // Leaves only the publish-state block; the delete-button setup after it
                        // still runs for this row.
                        return@publishState
                    }
                }

                // Resets the processing-toast listener that a recycled holder may still carry from
                // an earlier publishing row.
                holder.publishStateLayout.setOnClickListener(EmptyClickListener)

                // The lambda ends in Unit so it can be passed to showState as a plain callback. On
                // confirm, the local material row for tempId is deleted off the main thread, and
                // then the list row is removed on the UI thread.
                val onDeleteClickListener = {
                    if (!ImageUtil.isDoubleClick()) {
                        DialogHelper.createDialogForResId(
                            context as Activity,
                            R.string.common_tips,
                            R.string.post_delete_tips,
                            null,
                            null,
                            null,
                            R.string.common_cancel,
                            DismissDialogListener,
                            null,
                            R.string.common_confirm,
                            DialogInterface.OnClickListener { dialog, which ->

                                val onDeleteTask = {
                                    AppDB.getInstance(context).materialDao.deleteMaterial(item.tempId!!)

                                    (context as Activity).runOnUiThread {
                                        // The row is looked up again: rows above it may have gone since it was bound.
                                        val index = this.items.indexOf(item)
                                        // indexOf returns -1 when the post is no longer in the
                                        // list, for example after a second delete, and then
                                        // nothing is removed or notified.
                                        if (index >= 0) {
                                            this.items.removeAt(index)
                                            // Notifies with the index found now rather than the
                                            // bound position, which can be stale by the time the
                                            // dialog is confirmed.
                                            notifyItemRemoved(index)
                                        }
                                    }
                                }
                                // The database delete is handed to a background executor, so the
                                // dialog callback does not block the UI thread on storage.
                                BackgroundExecutor.runInBackground(onDeleteTask)
                            })
                            .show()
                    }
                    Unit
                }

                // Retry does nothing for a null or empty tempId, and a double tap also does
                // nothing.
                val onRetryClickListener = {
                    if (!ImageUtil.isDoubleClick() && !item.tempId.isNullOrEmpty()) {
                        PublishService.instance.resumeUpload(item.tempId!!)

                        // Switches to publishing only when the service reports the id as pending
                        // after resumeUpload, so a retry the service did not accept leaves the
                        // failed state showing.
                        if (PublishService.instance.isPendingId(item.tempId!!)) {
                            holder.publishTipsView.showState(PublishState.PUBLISHING)
                        }
                    }
                    Unit
                }

                // Failed state: the tips view gets the retry and delete callbacks defined above.
                holder.publishTipsView.showState(
                    PublishState.PUBLISH_FAILED,
                    onRetryClickListener,
                    onDeleteClickListener
                )
            } else {
                // Rejected posts hide the publish-state layout and show the denied layout, which
                // opens the three-way dialog.
                if (item.checkState == ReviewStatus.REJECT) {
                    holder.publishStateLayout.visibility = View.INVISIBLE
                    holder.deniedLayout.visibility = View.VISIBLE
                    holder.deniedLayout.setOnClickListener {
                        if (ImageUtil.isDoubleClick()) {
                            return@setOnClickListener
                        }
                        // The dialog's cancel-labelled button only shows the time left before
                        // automatic deletion. The delete-only button removes the post, and the
                        // republish button removes it, opens UploadActivity and finishes the host
                        // activity.
                        DialogHelper.createDialogForResId(
                            context as Activity,
                            R.string.common_tips,
                            R.string.personal_info_post_delete_tips,
                            null,
                            R.string.common_cancel,
                            DialogInterface.OnClickListener { dialog, which ->
                                var formatCountdown = TimeFormatter.formatCountdown(
                                    context,
                                    item.denyCheckTimeStamp
                                )
                                // The toast appears only when the formatter returns text for
                                // denyCheckTimeStamp; null or empty output shows nothing.
                                if (!formatCountdown.isNullOrEmpty()) {

                                    val toast = Toast.makeText(
                                        context,
                                        context.getString(
                                            R.string.personal_info_post_auto_delete_tips,
                                            formatCountdown
                                        ),
                                        Toast.LENGTH_SHORT
                                    )
                                    toast.show()

                                }

                            },
                            R.string.common_delete_only,
                            { dialog, which ->
                                presenter.deletePost(context, item.id)
                            },
                            context.resources.getColor(R.color.common_text_color),
                            R.string.common_republish,
                            DialogInterface.OnClickListener { dialog, which ->
                                presenter.deletePost(context, item.id)
                                // Opens the upload screen with no extras, so the user starts a
                                // fresh post after the rejected one is deleted.
                                AnkoInternals.internalStartActivity(context, UploadActivity::class.java,
                                    arrayOf()
                                )

                                // Posting on the row view queues finish on its UI thread 500 ms
                                // later, after the upload screen has been started.
                                holder.deniedLayout.postDelayed({
                                    (context as Activity).finish()
                                }, 500)
                            })
                            .show()

                    }
                } else {
                    // Published or reviewing posts show neither the publish-state nor the denied
                    // layout.
                    holder.publishStateLayout.visibility = View.INVISIBLE
                    holder.deniedLayout.visibility = View.INVISIBLE

                    // Taps on the content area open details, passing the whole post under the key
                    // "key_post".
                    holder.contentView.setOnClickListener {
                        if (ImageUtil.isDoubleClick()) {
                            return@setOnClickListener
                        }

                        AnkoInternals.internalStartActivity(context, PostDetailsActivity::class.java, arrayOf("key_post" to item))
                    }
                    holder.textView.setOnClickListener {
                        if (ImageUtil.isDoubleClick()) {
                            return@setOnClickListener
                        }

                        AnkoInternals.internalStartActivity(context, PostDetailsActivity::class.java, arrayOf("key_post" to item))
                    }


                    // Under review, share, comment, like, unlike, content and text taps all show
                    // the same toast. The content and text listeners set just above are replaced
                    // here.
                    if (item.checkState == ReviewStatus.REVIEWING) {
                        holder.shareBox.setOnClickListener {
                            if (ImageUtil.isDoubleClick()) {
                                return@setOnClickListener
                            }

                            val toast = Toast.makeText(
                                context,
                                R.string.personal_info_post_reviewing,
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }

                        holder.commentBox.setOnClickListener {
                            if (ImageUtil.isDoubleClick()) {
                                return@setOnClickListener
                            }

                            val toast = Toast.makeText(
                                context,
                                R.string.personal_info_post_reviewing,
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }

                        holder.likeBox.setOnClickListener {
                            if (ImageUtil.isDoubleClick()) {
                                return@setOnClickListener
                            }

                            val toast = Toast.makeText(
                                context,
                                R.string.personal_info_post_reviewing,
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                            // Inverts isChecked after the toast; for a checkable box that the tap
                            // already toggled, this puts the like state back as it was.
                            holder.likeBox.isChecked = !holder.likeBox.isChecked
                        }

                        holder.unlikeBox.setOnClickListener {
                            if (ImageUtil.isDoubleClick()) {
                                return@setOnClickListener
                            }

                            val toast = Toast.makeText(
                                context,
                                R.string.personal_info_post_reviewing,
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                            // Same inversion for the unlike box, so a post under review keeps its
                            // unlike state.
                            holder.unlikeBox.isChecked = !holder.unlikeBox.isChecked
                        }

                        // Replaces the details listener set for this view above, so a post under
                        // review cannot be opened.
                        holder.contentView.setOnClickListener {
                            if (ImageUtil.isDoubleClick()) {
                                return@setOnClickListener
                            }
                            val toast = Toast.makeText(
                                context,
                                R.string.personal_info_post_reviewing,
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                        holder.textView.setOnClickListener {
                            if (ImageUtil.isDoubleClick()) {
                                return@setOnClickListener
                            }
                            val toast = Toast.makeText(
                                context,
                                R.string.personal_info_post_reviewing,
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                    }
                }
            }
        }

        // The delete button is visible only when a user is logged in and the post's author id
        // equals the current user id. A null author or a logged-out session hides it.
        if (LoginAuthen.instance.isLoggedIn) {
            val currentUserId = LoginAuthen.instance.currentUser.userId
            if (item.user != null && currentUserId == item.user!!.userId) {
                holder.deleteButton.visibility = View.VISIBLE
            } else {
                holder.deleteButton.visibility = View.GONE
            }
        } else {
            holder.deleteButton.visibility = View.GONE
        }

        // The listener is attached whatever the visibility. On confirm it asks the presenter to
        // delete by server id, and the cancel button does nothing.
        holder.deleteButton.setOnClickListener {
            if (ImageUtil.isDoubleClick()) {
                return@setOnClickListener
            }
            DialogHelper.createDialogForResId(
                context as Activity,
                R.string.common_tips,
                R.string.post_delete_tips,
                null,
                null,
                null,
                R.string.common_cancel,
                NoOpDialogListener,
                null,
                R.string.common_confirm,
                DialogInterface.OnClickListener { dialog, which ->
                    presenter.deletePost(context, item.id)
                })
                .show()
        }
    }

    /**
     * Extends the shared holder with the personal-list views. They are looked up once when the
     * holder is created and reused on every bind.
     */
    class PersonalPostViewHolder(itemView: View) : PostItemBinder.PostViewHolder(itemView) {
        val deleteButton = itemView.findViewById<ImageView>(R.id.post_list_item_delete_btn)
        val deniedLayout = itemView.findViewById<ViewGroup>(R.id.post_list_item_denied_layout)
        val publishStateLayout =
            itemView.findViewById<ViewGroup>(R.id.post_list_item_publish_state_layout)

        val publishTipsView = itemView.findViewById<PostStateTipsView>(
            R.id.post_list_item_publish_tips_view
        )
    }
}
