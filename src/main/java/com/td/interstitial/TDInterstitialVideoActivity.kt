/*
 * Plays the interstitial's VAST video through VideoAdActivity, using the ad set by
 * setStaticInterstitialAdImpl before launch; without one the activity finishes at once.
 */
package com.td.interstitial

import android.os.Bundle
import com.td.playercommon.VideoAdActivity

class TDInterstitialVideoActivity : VideoAdActivity() {
    companion object {
        private var adImpl: InterstitialAdImpl? = null

        internal fun setStaticInterstitialAdImpl(ad: InterstitialAdImpl) {
            adImpl = ad
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = adImpl ?: return finish()
        play(ad.bean.vastBean, ad.createEventListener())
    }
}
