/*
 * RecyclerView adapter that shows topics as square tiles with an icon and a name, passing a tapped
 * topic to the topicClick lambda given at construction. Its internal list changes only through
 * clearTopics and addTopics, and neither notifies the adapter, so the caller has to call a notify
 * method after changing it.
 */
package com.dalneno.android.wefun.feature.main.home.module.upload.content.topic

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.upload.Category

class TopicAdapter(private val topicClick: (topic: Category.Topic) -> Unit) : RecyclerView.Adapter<TopicAdapter.TopicViewHolder>() {
    private val topics = ArrayList<Category.Topic>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        // The parent is kept by the holder so the tile can be sized from its width at bind time.
        return TopicViewHolder(parent.context, parent, topicClick)
    }

    override fun getItemCount(): Int {
        return topics.size
    }

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        holder.bind(topics[position])
    }

    fun clearTopics(){
        topics.clear()
    }

    /**
     * Appends rather than replaces; a null list is ignored.
     */
    fun addTopics(list: ArrayList<Category.Topic>?) {
        list?.let {
            topics.addAll(it)
        }
    }

    /**
     * Inflated with a null root, so itemView starts without layout params, which bind supplies.
     */
    class TopicViewHolder(ctx: Context, private val recyclerView: ViewGroup, val topicClick: (topic: Category.Topic) -> Unit) : RecyclerView.ViewHolder(View.inflate(ctx, R.layout.view_topic_item, null)) {

        fun bind(topic: Category.Topic) {
            // Half the list width, e.g. a 1080 px list gives 540 by 540 tiles.
            val size: Int = recyclerView.width/2
            with(itemView) {
                // square item, half the width of the list
                with(layoutParams) {
                    // A freshly inflated view gets new params, while existing ones are resized in
                    // place and set again.
                    layoutParams = if(this == null) {
                        ViewGroup.LayoutParams(size,size)
                    } else {
                        width = size
                        height = size
                        this
                    }
                }

                val topicIcon = itemView.findViewById<SimpleDraweeView>(R.id.sdv_topic_icon)
                val topicName = itemView.findViewById<TextView>(R.id.tv_topic_name)
                ImageLoader.newBuilder().setUrl(topic.icon).applyTo(topicIcon)
                topicName.text = topic.name
                // The listener is replaced on every bind, so a recycled holder reports the topic
                // it currently shows.
                setOnClickListener {
                    topicClick(topic)
                }
            }
        }
    }
}
