/*
 * Result of an interstitial load: the loaded ad or an error.
 */
package com.td.out

import com.td.core.TDError

interface TDInterstitialLoadListener {
    fun onAdLoaded(ad: TDInterstitial)

    fun onError(error: TDError)
}
