/*
 * Reward video events: a failure to show, and whether the reward was granted with its item.
 */
package com.td.out

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener

interface TDRewardVideoEventListener : BaseAdEventListener {
    fun onAdShowedFail(error: TDError)

    fun onRewardedSuccess(rewardItem: TDRewardItem)

    fun onRewardedFail()
}
