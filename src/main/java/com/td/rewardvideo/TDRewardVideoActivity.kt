package com.td.rewardvideo

import android.app.Activity

class TDRewardVideoActivity : Activity() {
    companion object {
        private var adImpl: RewardVideoAdImpl? = null

        internal fun setStaticRewardVideoAdImpl(ad: RewardVideoAdImpl) {
            adImpl = ad
        }
    }
}
