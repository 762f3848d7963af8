/*
 * Wraps a loaded TDInterstitialBean as the publisher-facing TDInterstitial. show() records
 * AD_SHOW, hands this instance to the image or video activity through a static setter, and starts
 * that activity. The activity then reports playback events through the listener built in
 * createEventListener. That listener fires internal tracking events and the VAST tracker URLs from
 * bean.vastBean, opens click-through links, and forwards the main lifecycle calls to the
 * publisher's eventListener. A confirmed show also removes the bean from CacheManager. Feedback
 * choices from the player are posted to the feedback URL held by SettingManager.strategyBean.
 */
package com.td.interstitial

import android.content.Intent
import com.td.common.nohttp.rest.Response
import com.td.common.utils.LogUtil
import com.td.common.utils.UriOpener
import com.td.core.TDError
import com.td.core.base.ad.BaseAd
import com.td.core.cache.entity.TDInterstitialBean
import com.td.core.context.AppContext
import com.td.core.http.HttpCallback
import com.td.core.http.HttpRequester
import com.td.core.http.ParamsEncoder
import com.td.core.setting.SettingManager
import com.td.core.track.TrackManager
import com.td.out.TDInterstitial
import com.td.out.TDInterstitialConfig
import com.td.out.TDInterstitialEventListener

internal class InterstitialAdImpl(bean: TDInterstitialBean, config: TDInterstitialConfig) :
    BaseAd<TDInterstitialBean, TDInterstitialConfig, TDInterstitialEventListener>(bean, config),
    TDInterstitial {

    override fun validateBean(bean: TDInterstitialBean) {}

    /**
     * Callback for feedback posts; every outcome is ignored, so the result of a feedback request
     * has no effect on the ad or its listener.
     */
    private class FeedbackCallback : HttpCallback() {
        override fun onRequestSucceed(what: Int, data: String) {}
        override fun onCodeError(what: Int, response: Response<String>?) {}
        override fun onRequestFailed(what: Int, response: Response<String>?) {}
    }

    /**
     * Posts one feedback flag for this ad: the request id plus the chosen reason set to 1. Nothing
     * is sent while SettingManager has no strategy bean.
     */
    private fun sendFeedback(index: Int) {
        SettingManager.strategyBean?.let { s ->
            val url = s.feedbackUrl

            val params = hashMapOf<String, Any>()
            params["requestId"] = bean.id
            // The index selects the reason key, e.g. index 2 sends misleading=1 alongside
            // requestId.
            params[when (index) {
                0 -> "notPlaying"
                1 -> "soundProblems"
                2 -> "misleading"
                3 -> "fraud"
                else -> ""
            }] = 1

            HttpRequester.post(url, ParamsEncoder.encode(params), FeedbackCallback())
        }
    }

    override fun show() {
        // AD_SHOW records only the request to show; AD_SHOW_SUCCESS follows later from onAdShowed,
        // once the activity reports the ad on screen.
        TrackManager.track("AD_SHOW", bean)

        val context = AppContext.context
        // The activity receives this instance only through the static setter, so the setter runs
        // before startActivity. Image beans go to the image activity, all others to the video
        // activity.
        val activityClass =
            if (bean.isImageAd) {
                TDInterstitialImageActivity.setStaticInterstitialAdImpl(this)
                TDInterstitialImageActivity::class.java
            } else {
                TDInterstitialVideoActivity.setStaticInterstitialAdImpl(this)
                TDInterstitialVideoActivity::class.java
            }

        val i = Intent(context, activityClass).apply {
            // The launch uses the shared AppContext.context rather than an Activity, and Android
            // requires this flag when starting an activity from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("unit_id", bean.unitId)
        }
        context.startActivity(i)
    }

    @Deprecated(
        message = "Always return true once you obtain the TDInterstitial instance."
    )
    /**
     * Returns true unconditionally, matching the deprecation message.
     */
    override fun isReady(): Boolean {
        return true
    }

    /**
     * Builds the listener the show activities call back into; eventListener may be null, so
     * publisher callbacks use safe calls.
     */
    override fun createEventListener(): VideoListener {
        return object : VideoListener {
            override fun onAdShowed() {
                LogUtil.i("inter on ad showed, placementId is ${bean.unitId}")
                TrackManager.track("AD_SHOW_SUCCESS", bean)
                TrackManager.track("EFFECTIVE_IMPRESSION", bean)
                // VAST impression URLs are sent only for VAST ads; beans without a vastBean skip
                // this step.
                bean.vastBean?.also {
                    TrackManager.track(it.impressionTrackers)
                }

                // delete cache
                val deleteResult = CacheManager.deleteByIdAndUnitId(bean.id, bean.unitId)
                LogUtil.d("展示成功，删除inter缓存，删除结果为${deleteResult}， placementId: ${bean.unitId}, unitId: ${bean.id}")
                eventListener?.onAdShowed()
            }

            override fun onAdDismissed() {
                LogUtil.i("inter on ad dismissed, placementId is ${bean.unitId}")
                TrackManager.track("CLOSE", bean)
                eventListener?.onAdDismissed()
            }

            override fun onAdClicked() {
                LogUtil.i("inter on ad clicked, placementId is ${bean.unitId}")
                TrackManager.track("CLICK", bean)
                eventListener?.onAdClicked()
            }

            override fun onAdShowedFail(error: TDError) {
                LogUtil.i("inter on ad showed fail, placementId is ${bean.unitId}")
                TrackManager.track("AD_SHOW_FAIL", bean)
                eventListener?.onAdShowedFail(TDError.AD_IS_INVALID)
            }

            override fun onVideoEnd() {
                LogUtil.d("inter on video end")
                TrackManager.track("VIDEO_END", bean)
            }

            override fun onVideoShowedError() {
                LogUtil.d("inter on video showed error")
                TrackManager.track("VIDEO_ERROR", bean)
            }

            /**
             * Skip trackers fire only when isSkip is true, close trackers on every close, and both
             * only when VAST detail exists.
             */
            override fun onVideoClosed(isSkip: Boolean) {
                LogUtil.d("inter on video close, isSkip: $isSkip")
                TrackManager.track("VIDEO_CLOSE", bean)
                bean.vastBean?.detail?.also {
                    if (isSkip) {
                        TrackManager.track(it.skipTrackers)
                    }
                    TrackManager.track(it.closeTrackers)
                }
            }

            override fun onFeedBackSubmit(index: Int) {
                sendFeedback(index)
            }

            override fun onVideoPaused() {
                LogUtil.d("inter on video paused")
                bean.vastBean?.detail?.also {
                    TrackManager.track(it.pausedTrackers)
                }
            }

            override fun onVideoResumed() {
                LogUtil.d("inter on video resumed")
                bean.vastBean?.detail?.also {
                    TrackManager.track(it.resumedTrackers)
                }
            }

            override fun onVideoImpressed() {
                LogUtil.d("inter on video impressed")
                // A video impression counts as the ad being shown, so it reuses onAdShowed and
                // with it the impression tracking, cache deletion and publisher callback.
                onAdShowed()
            }

            override fun onEndCardImpressed() {
                LogUtil.d("inter on end card impressed")
                // Only the first end card is used; with no end cards nothing is tracked.
                bean.vastBean?.endCards?.getOrNull(0)?.also {
                    TrackManager.track(it.impressionTrackers)
                }
            }

            override fun onEndCardClicked() {
                LogUtil.d("inter on end card clicked")
                bean.vastBean?.endCards?.getOrNull(0)?.also {
                    TrackManager.track(it.clickTrackers)
                    // Prefers the end card's own click URL and falls back to the VAST detail click
                    // URL when that is empty.
                    val res = if (it.clickUrl.isNotEmpty()) {
                        UriOpener.open(AppContext.context, it.clickUrl)
                    } else {
                        bean.vastBean?.detail?.clickUrl?.let { link ->
                            UriOpener.open(AppContext.context, link)
                        }
                    }
                    // res is null when the fallback link is absent or when UriOpener.open returned
                    // null; only a non-null result reports the click and ends the method here.
                    if (res != null) {
                        // it's valid click
                        onAdClicked()
                        return
                    }
                }

                // no usable end card link, fall back to the ad's click url
                bean.vastBean?.detail?.clickUrl?.let {
                    UriOpener.open(AppContext.context, it)
                }
                // The click is reported to the publisher even when no link was available to open.
                onAdClicked()
            }

            override fun onVideoClicked() {
                LogUtil.d("inter on video clicked")
                // Video clicks send the detail click trackers and open its click URL; onAdClicked
                // then adds the CLICK event and the publisher callback.
                bean.vastBean?.detail?.also {
                    TrackManager.track(it.clickTrackers)
                    UriOpener.open(AppContext.context, it.clickUrl)
                }
                onAdClicked()
            }

            override fun onBannerImpressed() {
                LogUtil.d("inter on banner impressed")
                // Banner impressions use the first item of the VAST detail, and are tracked only
                // when that item has an impression URL.
                bean.vastBean?.detail?.items?.getOrNull(0)?.also {
                    it.impressionUrl?.let { url ->
                        TrackManager.track(url)
                    }
                }
            }

            override fun onBannerClicked() {
                LogUtil.d("inter on banner clicked")
                bean.vastBean?.detail?.items?.getOrNull(0)?.also {
                    TrackManager.track(it.clickTrackers)
                    // Same link fallback as the end card, but here the click is reported whether
                    // or not a link was opened.
                    if (it.clickUrl.isNotEmpty()) {
                        UriOpener.open(AppContext.context, it.clickUrl)
                    } else {
                        bean.vastBean?.detail?.clickUrl?.let { link ->
                            UriOpener.open(AppContext.context, link)
                        }
                    }
                }
                onAdClicked()
            }

            override fun onMuteStateChanged(muted: Boolean) {
                LogUtil.d("inter on mute state changed, muteState: $muted")
                // Mute maps to VIDEO_VOLUME_OFF plus the VAST volume-off trackers; unmute maps to
                // VIDEO_VOLUME_ON plus the volume-on trackers.
                TrackManager.track(if (muted) "VIDEO_VOLUME_OFF" else "VIDEO_VOLUME_ON", bean)
                bean.vastBean?.detail?.also {
                    TrackManager.track(if (muted) it.volumeOffTrackers else it.volumeOnTrackers)
                }
            }

            override fun onProgressChanged(progress: Int, currentPosition: Int) {
                LogUtil.d("inter on progress changed: progress $progress, currentPosition $currentPosition")
                // The entry for currentPosition is removed as it is read, so those trackers are
                // sent only once.
                bean.vastBean?.detail?.progressTrackers
                    ?.remove(currentPosition)
                    ?.also {
                        TrackManager.track(it)
                    }
            }
        }
    }

}
