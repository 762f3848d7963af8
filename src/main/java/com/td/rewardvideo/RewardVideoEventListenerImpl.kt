/*
 * Turns playback events from the reward video screen into tracking calls, URL opens and
 * outer-listener callbacks for one RewardVideoAdImpl. Most events track a named event through
 * TrackManager and then the matching VAST tracker list if the bean carries one. Clicks on the
 * video, banner or end card fire click trackers, open a landing URL and end in onAdClicked. The
 * video impression ends in onAdShowed, which also deletes the cached ad. A reward goes through
 * onRewarded, which either confirms with the server first or reports success at once, depending on
 * the strategy.
 */
package com.td.rewardvideo

import com.td.common.utils.LogUtil
import com.td.common.utils.UriOpener
import com.td.core.TDError
import com.td.core.context.AppContext
import com.td.core.track.TrackManager
import com.td.out.TDRewardItem

class RewardVideoEventListenerImpl(private val ad: RewardVideoAdImpl) : RewardVideoEventListener {
    override fun onProgressChanged(progress: Int, currentPosition: Int) {
        LogUtil.d("reward video on progress changed: progress $progress currentPosition $currentPosition")
        // Removing the entry for currentPosition both returns its tracker and drops it, so each
        // position's tracker fires at most once; positions with no entry send nothing.
        ad.bean.vastBean?.detail?.progressTrackers?.remove(currentPosition)?.let {
            TrackManager.track(it)
        }
    }

    override fun onMuteStateChanged(muted: Boolean) {
        LogUtil.d("reward video on muteState changed: $muted")
        TrackManager.track(if (muted) "VIDEO_VOLUME_OFF" else "VIDEO_VOLUME_ON", ad.bean)
        val trackers = if (muted) ad.bean.vastBean?.detail?.volumeOffTrackers else ad.bean.vastBean?.detail?.volumeOnTrackers
        trackers?.let {
            TrackManager.track(it)
        }
    }

    override fun onVideoShowedError() {
        LogUtil.d("reward video on video showed error")
        TrackManager.track("VIDEO_ERROR", ad.bean)
        // A playback error is reported to the outer listener as a failed reward, not as a show
        // failure.
        onRewardedFail()
    }

    override fun onVideoImpressed() {
        LogUtil.d("reward video on video impressed")
        // The video impression is the moment the ad counts as shown.
        onAdShowed()
    }

    override fun onEndCardImpressed() {
        LogUtil.d("reward video on end card impressed")
        // Only the first end card is tracked; with no end cards nothing is sent.
        ad.bean.vastBean?.endCards?.getOrNull(0)?.impressionTrackers?.let {
            TrackManager.track(it)
        }
    }

    override fun onEndCardClicked() {
        LogUtil.d("reward video on end card clicked")
        ad.bean.vastBean?.endCards?.getOrNull(0)?.let {
            TrackManager.track(it.clickTrackers)
            // The end card's own clickUrl wins; when it is empty the detail clickUrl is opened
            // instead.
            if (it.clickUrl.isNotEmpty()) {
                UriOpener.open(AppContext.context, it.clickUrl)
            } else {
                ad.bean.vastBean?.detail?.clickUrl?.let {
                    UriOpener.open(AppContext.context, it)
                }
            }
            onAdClicked()
            // Returning here skips the fallback below, so onAdClicked fires exactly once per
            // click.
            return
        }
        // Reached only when there is no first end card.
        ad.bean.vastBean?.detail?.clickUrl?.let {
            UriOpener.open(AppContext.context, it)
        }
        onAdClicked()
    }

    override fun onVideoEnd() {
        LogUtil.d("reward video on video end")
        TrackManager.track("VIDEO_END", ad.bean)
    }

    override fun onVideoResumed() {
        LogUtil.d("reward video on video resumed")
        ad.bean.vastBean?.detail?.resumedTrackers?.let {
            TrackManager.track(it)
        }
    }

    override fun onVideoPaused() {
        LogUtil.d("reward video on video paused")
        ad.bean.vastBean?.detail?.pausedTrackers?.let {
            TrackManager.track(it)
        }
    }

    override fun onFeedBackSubmit(reason: Int) {
        ad.sendFeedback(reason)
    }

    override fun onBannerClicked() {
        LogUtil.d("reward video on banner clicked")
        ad.bean.vastBean?.detail?.items?.getOrNull(0)?.let {
            TrackManager.track(it.clickTrackers)
            // No early return is needed here, because onAdClicked below runs once whether or not a
            // first item exists.
            if (it.clickUrl.isNotEmpty()) {
                UriOpener.open(AppContext.context, it.clickUrl)
            } else {
                ad.bean.vastBean?.detail?.clickUrl?.let {
                    UriOpener.open(AppContext.context, it)
                }
            }
        }
        onAdClicked()
    }

    override fun onBannerImpressed() {
        LogUtil.d("reward video on banner impressed")
        // The banner impression uses the first item's impressionUrl.
        ad.bean.vastBean?.detail?.items?.getOrNull(0)?.impressionUrl?.let {
            TrackManager.track(it)
        }
    }

    override fun onVideoClosed(isSkip: Boolean) {
        LogUtil.d("reward video on video close, isSkip: $isSkip")
        TrackManager.track("VIDEO_CLOSE", ad.bean)
        // A skip sends the skip trackers in addition to the close trackers, which fire on every
        // close.
        if (isSkip) {
            ad.bean.vastBean?.detail?.skipTrackers?.let {
                TrackManager.track(it)
            }
        }
        ad.bean.vastBean?.detail?.closeTrackers?.let {
            TrackManager.track(it)
        }
    }

    override fun onVideoClicked() {
        LogUtil.d("reward video on video clicked")
        ad.bean.vastBean?.detail?.let {
            TrackManager.track(it.clickTrackers)
            UriOpener.open(AppContext.context, it.clickUrl)
        }
        onAdClicked()
    }

    override fun onRewarded() {
        TrackManager.track("REWARD", ad.bean)
        // Reward name and number fall back to empty strings when there is no strategy.
        val item = TDRewardItem(ad.getStrategyBean()?.rewardName ?: "", ad.getStrategyBean()?.rewardNumber ?: "")
        LogUtil.d("reward video on rewarded")
        // A null strategy or flag compares unequal to true, so the reward is then granted locally;
        // with server callback on, the outer listener hears success or failure only after the
        // callback request finishes.
        if (ad.getStrategyBean()?.isServerCallback == true) {
            ad.reportCallback({
                onRewardedSuccess(item)
            }, {
                onRewardedFail()
            })
        } else {
            onRewardedSuccess(item)
        }
    }

    override fun onAdShowedFail(error: TDError) {
        LogUtil.d("reward video on ad showed fail")
        TrackManager.track("AD_SHOW_FAIL", ad.bean)
        ad.getAdListener()?.onAdShowedFail(error)
    }

    override fun onRewardedSuccess(rewardItem: TDRewardItem) {
        LogUtil.i("reward video on reward success, placementId is ${ad.bean.unitId}, rewardItem: ${rewardItem.itemName} ${rewardItem.itemNumber}")
        TrackManager.track("REWARD_SUCCESS", ad.bean)
        ad.getAdListener()?.onRewardedSuccess(rewardItem)
    }

    override fun onRewardedFail() {
        LogUtil.i("reward video on reward failed, placementId is ${ad.bean.unitId}")
        TrackManager.track("REWARD_FAIL", ad.bean)
        ad.getAdListener()?.onRewardedFail()
    }

    override fun onAdShowed() {
        LogUtil.i("reward video on ad showed, placementId is ${ad.bean.unitId}")
        TrackManager.track("AD_SHOW_SUCCESS", ad.bean)
        TrackManager.track("EFFECTIVE_IMPRESSION", ad.bean)
        ad.bean.vastBean?.impressionTrackers?.let {
            TrackManager.track(it)
        }
        // Removes the shown ad from the reward video cache by id and unitId; the result is only
        // logged.
        val deleteResult = RewardVideos.deleteByIdAndUnitId(ad.bean.id, ad.bean.unitId)
        LogUtil.d("展示成功，删除rewardvideo缓存，删除结果为$deleteResult，" +
                " placementId: ${ad.bean.unitId}, unitId: ${ad.bean.id}")
        ad.getAdListener()?.onAdShowed()
    }

    override fun onAdDismissed() {
        LogUtil.i("reward video on ad dismissed, placementId is ${ad.bean.unitId}")
        TrackManager.track("CLOSE", ad.bean)
        ad.getAdListener()?.onAdDismissed()
    }

    /**
     * Every click path ends here, so CLICK is tracked once per click.
     */
    override fun onAdClicked() {
        LogUtil.i("reward video on ad clicked, placementId is ${ad.bean.unitId}")
        TrackManager.track("CLICK", ad.bean)
        ad.getAdListener()?.onAdClicked()
    }

}
