/*
 * Interstitial ad events, plus a failure to show with its error.
 */
package com.td.out

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener

interface TDInterstitialEventListener : BaseAdEventListener {
    fun onAdShowedFail(error: TDError)
}
