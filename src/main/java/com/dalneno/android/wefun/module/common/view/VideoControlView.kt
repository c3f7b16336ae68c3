/*
 * Playback controls for a video: a play/pause button, a rotate button, a seek bar and position and
 * duration labels. The layout is inflated in onFinishInflate, so the children and timeBar exist
 * only once that has run, as when the view comes from XML. The caller sets player, which is used
 * for reading state and seeking. play and pause go through the PlayerManager singleton, and the
 * lambda fields let the caller react around each action. The caller also drives updateProgress,
 * and the scrubbing flag stops it from overwriting the position label during a drag.
 */
package com.dalneno.android.wefun.module.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalneno.android.wefun.util2.TimeFormatter
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.R
import com.dalneno.telecom.exoplayer.manager.PlayerManager
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.Player

class VideoControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), TimeBar.OnScrubListener {

    private lateinit var timeBar: DefaultTimeBar

    var player: Player? = null
    var rotateAction: () -> Unit = {}
    var scrubbing = false
    var scrubStartCallback: () -> Unit = {}
    var scrubStopCallback: () -> Unit = {}
    var beforePlayCallback: () -> Unit = {}
    var beforePauseCallback: () -> Unit = {}
    var otherCallback: () -> Unit = {}

    override fun onFinishInflate() {
        super.onFinishInflate()
        LayoutInflater.from(context).inflate(R.layout.widget_video_control, this, true)
        timeBar = findViewById(AppResources.ViewIds.video_control_progress)
        timeBar.addListener(this)

        // Pauses only when the player is set to play and is ready; buffering, idle or ended states
        // lead to play. The button does nothing while player is null.
        findViewById<ImageView>(AppResources.ViewIds.video_control_play).setOnClickListener {
            player?.run {
                // playing and in ready state (3)
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    this@VideoControlView.pause()
                } else {
                    this@VideoControlView.play()
                }
            }

        }
        findViewById<ImageView>(AppResources.ViewIds.video_control_rotation).setOnClickListener {
            rotateAction.invoke()
            otherCallback.invoke()
        }

    }

    /**
     * The order is beforePlayCallback, icon swap, start through PlayerManager, then otherCallback;
     * this runs even when player is null.
     */
    fun play() {
        beforePlayCallback.invoke()
        findViewById<ImageView>(AppResources.ViewIds.video_control_play).setImageResource(R.drawable.video_control_pause_icon)
        PlayerManager.getInstance(context).play()
        otherCallback.invoke()
    }

    fun pause() {
        beforePauseCallback.invoke()
        findViewById<ImageView>(AppResources.ViewIds.video_control_play).setImageResource(R.drawable.video_control_play_icon)
        PlayerManager.getInstance(context).pause()
        otherCallback.invoke()
    }

    /**
     * Goes through the click listener, so whether this plays or pauses depends on the player
     * state, not on the icon.
     */
    fun clickPlayButton(){
        findViewById<ImageView>(AppResources.ViewIds.video_control_play).performClick()
    }

    fun updateProgress(position: Long, duration: Long) {
        // Nothing is updated while player is null, even though position and duration arrive as
        // arguments.
        player?.run {
            val bufferedPosition = getBufferedPosition()
            timeBar.setPosition(position)
            timeBar.setBufferedPosition(bufferedPosition)
            timeBar.setDuration(duration)

            // Skipping the label during a drag keeps the value that onScrubMove wrote for the
            // dragged point.
            if (!scrubbing) {
                findViewById<TextView>(AppResources.ViewIds.video_control_position).text =
                    TimeFormatter.formatDuration(position.toInt())
            }
            findViewById<TextView>(AppResources.ViewIds.video_control_duration).text =
                TimeFormatter.formatDuration(duration.toInt())
        }
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        findViewById<TextView>(AppResources.ViewIds.video_control_position).text =
            TimeFormatter.formatDuration(position.toInt())
    }

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        scrubbing = true
        scrubStartCallback.invoke()
    }

    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        scrubbing = false
        // The canceled flag is not read, so a canceled drag still seeks; with player null, neither
        // the seek nor scrubStopCallback happens.
        player?.run {
            seekTo(position)
            scrubStopCallback.invoke()
        }

    }

    private fun seekTo(position: Long) {
        player?.run {
            seekTo(currentWindowIndex, position)
        }
    }


}
