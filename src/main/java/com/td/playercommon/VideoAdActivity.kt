/*
 * Runs one video screen for a VAST ad. play builds a FrameLayout with the video under its controls
 * and wires the VideoView callbacks, which then move the screen through the started, paused and
 * ended flags. A main-thread runnable reports progress every second from the first prepare;
 * completion stops it, relabels the close button and adds the end card. Lifecycle pause and resume
 * act only between start and end.
 */
package com.td.playercommon

import android.app.Activity
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import com.td.common.view.BeautifulImageView
import com.td.core.vast.VastBean
import com.td.interstitial.VideoListener
import com.td.pack.R
import com.td.playercommon.video.VideoCacheUtil

/**
 * The video ad screen of the interstitial and reward activities: plays the cached video of a VAST
 * ad with mute, close, banner, end card and feedback controls, and reports to a [VideoListener].
 * Subclasses call [play] from onCreate.
 */
abstract class VideoAdActivity : Activity() {
    /**
     * Set in play, so play must run before any callback that uses it; when play finishes early it
     * stays unset, and onPause avoids it because started is still false.
     */
    private lateinit var listener: VideoListener
    private lateinit var root: FrameLayout
    private lateinit var videoView: VideoView
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var onEnd: () -> Unit = {}
    private var started = false
    private var paused = false
    private var ended = false
    private var muted = false

    /** Reports the position each second while the video plays. */
    private val tick = object : Runnable {
        override fun run() {
            // Nothing is reported while the video is not playing, but the runnable keeps
            // rescheduling itself until complete or onDestroy removes it.
            if (videoView.isPlaying) {
                val position = videoView.currentPosition
                val duration = videoView.duration
                // Example: 7500 ms of 30000 ms gives progress 25 and position 7; a duration of
                // zero or below gives progress 0.
                listener.onProgressChanged(if (duration > 0) position * 100 / duration else 0, position / 1000)
            }
            handler.postDelayed(this, 1000)
        }
    }

    /** Builds the screen and starts the cached video of [vast]; [onEnd] runs when it plays to its end. */
    protected fun play(vast: VastBean?, listener: VideoListener, onEnd: () -> Unit = {}) {
        // Without a Linear creative there is nothing to play, so the activity finishes before any
        // listener is stored.
        val detail = vast?.detail ?: return finish()
        this.listener = listener
        this.onEnd = onEnd
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        videoView = VideoView(this).apply {
            id = R.id.td_video_view
            setOnPreparedListener { mp ->
                player = mp
                setVolume()
                start()
                // A VideoView prepares again when its surface comes back; that is no new impression.
                if (!started) {
                    started = true
                    listener.onVideoImpressed()
                    tick.run()
                }
            }
            setOnCompletionListener { complete(vast) }
            setOnErrorListener { _, _, _ ->
                listener.onVideoShowedError()
                // Returning true tells VideoView the error is handled, so it shows no error dialog
                // of its own.
                true
            }
            setOnClickListener { listener.onVideoClicked() }
            // The video view plays the file VideoCacheUtil maps the media URL to, not the URL
            // itself.
            setVideoPath(VideoCacheUtil.cacheFile(context, Uri.parse(detail.videoUrl)).path)
        }
        add(videoView, -1, -1, Gravity.CENTER)
        // Only the first companion is shown, as a 60 dp strip at the bottom (165 px at density
        // 2.75), and its impression is reported at once, before the video starts.
        detail.items?.getOrNull(0)?.let {
            val height = (60 * resources.displayMetrics.density).toInt()
            add(image(R.id.td_video_banner, it.imageUrl, listener::onBannerClicked), -1, height, Gravity.BOTTOM)
            listener.onBannerImpressed()
        }
        add(button(R.id.td_video_mute, getString(R.string.td_video_mute)) {
            muted = !muted
            setVolume()
            it.setText(if (muted) R.string.td_video_unmute else R.string.td_video_mute)
            listener.onMuteStateChanged(muted)
        }, -2, -2, Gravity.TOP or Gravity.LEFT)
        add(button(R.id.td_video_close, getString(R.string.td_skip)) {
            // isSkip is true when the button is tapped before completion; after the end the same
            // button counts as a plain close.
            listener.onVideoClosed(!ended)
            listener.onAdDismissed()
            finish()
        }, -2, -2, Gravity.TOP or Gravity.RIGHT)
        val reasons = LinearLayout(this).apply {
            id = R.id.td_video_reasons
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        // Each reason button reports its position in td_video_feedback_reasons, so that order must
        // match the indices onFeedBackSubmit expects.
        resources.getStringArray(R.array.td_video_feedback_reasons).forEachIndexed { index, reason ->
            reasons.addView(button(0, reason) {
                reasons.visibility = View.GONE
                listener.onFeedBackSubmit(index)
            })
        }
        add(button(R.id.td_video_feedback, getString(R.string.td_feedback)) {
            reasons.visibility = View.VISIBLE
        }, -2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        add(reasons, -2, -2, Gravity.CENTER)
        setContentView(root)
    }

    private fun complete(vast: VastBean) {
        // Set first, so from here on a close tap reports no skip and onPause no longer pauses.
        ended = true
        handler.removeCallbacks(tick)
        listener.onVideoEnd()
        onEnd()
        findViewById<TextView>(R.id.td_video_close).setText(R.string.td_video_close)
        // Only the first end card is shown. Index 1 is right after the video view, so the card
        // also lies under the companion banner.
        vast.endCards?.getOrNull(0)?.let {
            // Over the video, under the controls.
            root.addView(image(R.id.td_video_end_card, it.imageUrl, listener::onEndCardClicked), 1)
            listener.onEndCardImpressed()
        }
    }

    private fun setVolume() {
        val volume = if (muted) 0f else 1f
        player?.setVolume(volume, volume)
    }

    private fun add(view: View, width: Int, height: Int, gravity: Int) =
        root.addView(view, FrameLayout.LayoutParams(width, height, gravity))

    private fun image(id: Int, url: String, onClick: () -> Unit) = BeautifulImageView(this).apply {
        this.id = id
        setBackgroundColor(Color.DKGRAY)
        setImageUrl(url)
        setOnClickListener { onClick() }
    }

    private fun button(id: Int, text: String, onClick: (TextView) -> Unit) = TextView(this).apply {
        this.id = id
        this.text = text
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        setPadding(24, 16, 24, 16)
        setOnClickListener { onClick(this) }
    }

    override fun onPause() {
        super.onPause()
        // Only a started, unfinished video is paused, so leaving the screen before prepare or
        // after the end reports nothing.
        if (started && !ended) {
            paused = true
            videoView.pause()
            listener.onVideoPaused()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes only what onPause paused, so the first onResume after creation does nothing.
        if (paused) {
            paused = false
            videoView.start()
            listener.onVideoResumed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending tick so that it does not run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
