package com.td.core.base.ad

/**
 * What every ad tells the app as it is shown.
 */
interface BaseAdEventListener {
    fun onAdShowed()

    fun onAdDismissed()

    fun onAdClicked()
}
