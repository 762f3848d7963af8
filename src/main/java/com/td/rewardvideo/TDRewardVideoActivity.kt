/*
 * Plays the reward video of the ad set in the companion beforehand, reporting player events and
 * the reward to the ad's listener.
 */
package com.td.rewardvideo

import android.os.Bundle
import com.td.playercommon.VideoAdActivity

class TDRewardVideoActivity : VideoAdActivity() {
    companion object {
        private var adImpl: RewardVideoAdImpl? = null

        internal fun setStaticRewardVideoAdImpl(ad: RewardVideoAdImpl) {
            adImpl = ad
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no ad set there is nothing to play, so the screen closes.
        val ad = adImpl ?: return finish()
        val listener = ad.createEventListener()
        // The reward is earned when the video plays to its end.
        play(ad.bean.vastBean, listener, listener::onRewarded)
    }
}
