/*
 * Result of a reward video load: the loaded ad or an error.
 */
package com.td.out

import com.td.core.TDError

interface TDRewardVideoLoadListener {
    fun onAdLoaded(ad: TDRewardVideo)

    fun onError(error: TDError)
}
