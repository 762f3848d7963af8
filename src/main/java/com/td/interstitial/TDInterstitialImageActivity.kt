/*
 * Shows an interstitial's image full screen from the ad stored by setStaticInterstitialAdImpl
 * before launch, with an X button in the top-right corner; show, click and dismissal all go to one
 * listener created in onCreate.
 */
package com.td.interstitial

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import com.td.common.view.BeautifulImageView

/**
 * Shows an image interstitial full screen, with a close button.
 */
class TDInterstitialImageActivity : Activity() {
    companion object {
        /**
         * Static, so it outlives the activity; each onCreate reads whichever ad was set last.
         */
        private var adImpl: InterstitialAdImpl? = null

        internal fun setStaticInterstitialAdImpl(ad: InterstitialAdImpl) {
            adImpl = ad
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without its ad (e.g. a restored activity) there is nothing to show.
        val ad = adImpl ?: return finish()
        val listener = ad.createEventListener()
        val image = BeautifulImageView(this).apply {
            setImageUrl(ad.bean.imageUrl)
            setOnClickListener {
                // The ad handles the click with this activity as context, and only then is the
                // listener told.
                ad.handleClick(this@TDInterstitialImageActivity)
                listener.onAdClicked()
            }
        }
        val close = TextView(this).apply {
            text = "X"
            setPadding(32, 16, 32, 16)
            setOnClickListener {
                listener.onAdDismissed()
                finish()
            }
        }
        setContentView(FrameLayout(this).apply {
            addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(close, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        // Reported as soon as the views are set, not when the image finishes loading.
        listener.onAdShowed()
    }
}
