/*
 * Adds three banner visibility callbacks to the public banner listener, which TDBannerAd
 * implements in createEventListener.
 */
package com.td.banner

import com.td.out.TDBannerEventListener

interface BannerEventListener : TDBannerEventListener {
    /**
     * banner广告没有完全展示
     */
    fun onAdNotFullyShow()
    /**
     * banner广告与window脱离
     */
    fun onAdDetachedFromWindow()
    /**
     * banner广告首次展示之后的展示事件
     */
    fun onAdNotFirstTimeShown()
}
