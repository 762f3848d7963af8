package com.td.interstitial

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener

/**
 * What the ad activities and the video player report to their ad.
 */
interface VideoListener : BaseAdEventListener {
    fun onAdShowedFail(error: TDError)

    fun onVideoImpressed()

    /** @param currentPosition whole seconds played */
    fun onProgressChanged(progress: Int, currentPosition: Int)

    fun onMuteStateChanged(muted: Boolean)

    fun onVideoPaused()

    fun onVideoResumed()

    fun onVideoEnd()

    fun onVideoClosed(isSkip: Boolean)

    fun onVideoShowedError()

    fun onVideoClicked()

    fun onEndCardImpressed()

    fun onEndCardClicked()

    fun onBannerImpressed()

    fun onBannerClicked()

    /** @param index the reason: 0 not playing, 1 sound problems, 2 misleading, 3 fraud */
    fun onFeedBackSubmit(index: Int)
}
