/*
 * Splash view that inflates its layout, shows the bean's image and runs a skip countdown. The
 * first time its window becomes visible, it posts showAndStartTimer. That reports a full or
 * partial impression, starts the timer and sets timerStarted so this does not repeat. Skip, image
 * clicks and the end of the timer are all routed through splashAd.createEventListener. The timer
 * is cancelled on skip and on detach.
 */
package com.td.splash

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.td.common.ext.isOnScreen
import com.td.common.ext.isVisibleAtLeast
import com.td.common.view.BeautifulImageView
import com.td.pack.R

@SuppressLint("ViewConstructor")
class TDSplashView(context: Context, private val splashAd: SplashAd) :
    RelativeLayout(context) {

    private lateinit var imageView: BeautifulImageView
    private lateinit var feedbackButton: View
    private lateinit var skipBtn: TextView
    /**
     * Also decremented on each tick, so it holds the next number the skip button will show.
     */
    private var countdownSeconds = 5
    private var timerStarted = false

    /**
     * Lazy, so the duration comes from countdownSeconds on first use: 5 gives 5000 ms.
     */
    private val countDownTimer by lazy {
        SkipCountDownTimer(context, countdownSeconds * 1000L)
    }

    init {
        initViews()
    }

    /**
     * Runs from init, so every lateinit field is set before any click or visibility callback can
     * read it.
     */
    @Suppress("LeakingThis")
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.td_splash_land, this)
        skipBtn = findViewById(R.id.td_btn_splash_skip)
        skipBtn.text =
            String.format(
                skipBtn.context.getString(R.string.td_skip_with_seconds),
                countdownSeconds
            )
        skipBtn.setOnClickListener { onSkipClicked() }
        feedbackButton = findViewById(R.id.td_btn_splash_feedback)
        imageView = findViewById(R.id.td_iv_splash_main)
        imageView.setImageUrl(splashAd.bean.imageUrl)
        imageView.setOnClickListener { onImageClicked() }
    }

    private fun onSkipClicked() {
        // Cancelling first keeps onFinish from sending a second dismiss after a skip.
        countDownTimer.cancel()
        splashAd.createEventListener().onAdDismissed()
    }

    private fun onImageClicked() {
        splashAd.createEventListener().onAdClicked()
    }

    private fun showAndStartTimer() {
        // Only a sufficiently visible splash counts as a full impression
        if (isVisibleAtLeast(0.6f) && isOnScreen()) {
            splashAd.createEventListener().onAdShowed()
        } else {
            splashAd.createEventListener().onAdNotFullyShow()
        }
        // The countdown starts whether the show was full or partial.
        countDownTimer.start()
        timerStarted = true
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE && !timerStarted) {
            // Posting defers the visibility checks to a later pass of the main thread instead of
            // running them inside this callback.
            post {
                showAndStartTimer()
            }
        }
    }

    override fun onDetachedFromWindow() {
        countDownTimer.cancel()
        super.onDetachedFromWindow()
    }

    private inner class SkipCountDownTimer(val ctx: Context, millis: Long) :
        CountDownTimer(millis, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            skipBtn.post {
                skipBtn.text =
                    String.format(ctx.getString(R.string.td_skip_with_seconds), countdownSeconds--)
            }
        }

        override fun onFinish() {
            skipBtn.text =
                ctx.getString(R.string.td_skip)
            // The timer running out dismisses the ad the same way a skip does.
            splashAd.createEventListener().onAdDismissed()
        }

    }
}
