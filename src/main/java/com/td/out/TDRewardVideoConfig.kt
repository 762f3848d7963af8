package com.td.out

import com.td.core.base.load.AdConfig

/**
 * @param userId sent with the server callback of the reward
 */
class TDRewardVideoConfig @JvmOverloads constructor(
    val userId: String = "",
    adTimeOut: Int = DEFAULT_TIMEOUT_SECONDS
) : AdConfig(adTimeOut)
