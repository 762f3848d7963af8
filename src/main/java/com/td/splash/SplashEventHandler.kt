package com.td.splash

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener

/**
 * What the splash view reports to its ad.
 */
abstract class SplashEventHandler : BaseAdEventListener {
    /** Shown, but less than the full impression needs. */
    abstract fun onAdNotFullyShow()

    abstract fun onAdShowedFail(error: TDError)
}
