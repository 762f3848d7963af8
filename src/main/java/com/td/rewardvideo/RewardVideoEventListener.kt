package com.td.rewardvideo

import com.td.interstitial.VideoListener
import com.td.out.TDRewardVideoEventListener

/**
 * What the reward video activity reports to its ad: the player's events and the reward.
 */
interface RewardVideoEventListener : VideoListener, TDRewardVideoEventListener {
    /** The video played to its end. */
    fun onRewarded()
}
