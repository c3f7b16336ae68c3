/*
 * Drives a seek bar, position and duration labels and a play/pause button for an ExoPlayer Player
 * that the owner assigns. The owner calls updateTimeBar with fresh position and duration. While
 * the user drags the bar, the scrubbing flag stops those calls from overwriting the position
 * label, and onScrubMove fills it instead. Releasing the bar seeks the player, and the button
 * toggles playback through PlayerManager.
 */
package com.dalneno.android.wefun.module.upload.fragment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalneno.android.wefun.util2.TimeFormatter
import com.dalneno.android.wefun.R
import com.dalneno.telecom.exoplayer.core.PlayerManager
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.Player

class SimpleControlView(ctx: Context, attrs: AttributeSet) : RelativeLayout(ctx, attrs), TimeBar.OnScrubListener {

    /**
     * Bound in onFinishInflate, so updateTimeBar must not run with a player set before inflation
     * finishes.
     */
    private lateinit var timeBar: DefaultTimeBar
    var player: Player? = null
    var scrubbing = false

    override fun onFinishInflate() {
        super.onFinishInflate()

        timeBar = findViewById(R.id.exo_progress)
        timeBar.addListener(this)

        findViewById<ImageView>(R.id.iv_play).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                // Clicks do nothing until player is set. Its state only picks the branch, and the
                // icon is switched to the opposite action before the command goes to
                // PlayerManager.
                player?.let {
                    // 3: the player is ready and will play, so this click pauses it
                    if (it.playWhenReady && it.playbackState == 3) {
                        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.ic_play_32)
                        PlayerManager.getInstance(context).pause()
                    } else {
                        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.ic_pause_32)
                        PlayerManager.getInstance(context).play()
                    }
                }
            }

        })
    }

    fun updateTimeBar(position: Long, duration: Long) {
        player?.let {
            // The buffered mark is read from the player itself rather than passed in by the
            // caller.
            val bufferedPosition = it.bufferedPosition
            timeBar.setPosition(position)
            timeBar.setBufferedPosition(bufferedPosition)
            timeBar.setDuration(duration)

            // Skipped during a drag so the label keeps showing the scrub position written by
            // onScrubMove.
            if (!scrubbing) {
                findViewById<TextView>(R.id.tv_position).run {
                    text = TimeFormatter.formatDuration(position.toInt())
                }
            }

            findViewById<TextView>(R.id.tv_duration).run {
                text = TimeFormatter.formatDuration(duration.toInt())
            }
        }
    }

    override fun onScrubMove(bar: TimeBar, position: Long) {
        findViewById<TextView>(R.id.tv_position).run {
            text = TimeFormatter.formatDuration(position.toInt())
        }
    }

    override fun onScrubStart(bar: TimeBar, position: Long) {
        scrubbing = true
    }

    override fun onScrubStop(bar: TimeBar, position: Long, canceled: Boolean) {
        // Cleared first so the next updateTimeBar call resumes updating the label; the seek goes
        // to the release position whether or not canceled is set.
        scrubbing = false
        player?.let {
            seekTo(position)
        }
    }

    private fun seekTo(position: Long) {
        player?.let {
            // Seeks inside the current window, so position is measured from the start of the
            // current media item.
            it.seekTo(it.currentWindowIndex, position)
        }
    }

}
