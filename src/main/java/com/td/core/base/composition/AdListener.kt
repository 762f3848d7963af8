package com.td.core.base.composition

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener

/**
 * The app's listener of a composed ad: the load result, then the ad's events.
 */
interface AdListener : BaseAdEventListener {
    fun onAdLoaded()

    fun onError(error: TDError)
}
