/*
 * Defines the public rewarded video contract plus a deprecated static load. `load` runs a block
 * through `TaskRunner.execute` that builds a `RewardVideoLoader` with an anonymous listener and
 * starts it. That listener enters the shared `loading` set from its `init` and is removed in
 * whichever callback fires. On success, the bean and config become a `RewardVideoAdImpl` passed to
 * `onAdLoaded`; on failure, the error goes to `onError`.
 */
package com.td.out

import com.td.common.tools.TaskRunner
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.rewardvideo.RewardVideoAdImpl
import com.td.rewardvideo.RewardVideoLoader
import java.util.concurrent.ConcurrentHashMap

interface TDRewardVideo : Ad<TDRewardVideoEventListener> {

    /**
     * 打开激励视频广告
     */
    fun show()

    /**
     * 当前广告是否可展示
     */
    @Deprecated(
        message = "Always return true once you obtain the TDRewardVideo instance."
    )
    fun isReady(): Boolean

    companion object {
        /** Listeners of loads in progress, kept here because the loader holds its listener weakly. */
        private val loading = ConcurrentHashMap.newKeySet<Any>()

        /**
         * 广告加载
         */
        @JvmStatic
        @Deprecated(
            message = "Please use TDRewardVideoAd#load instead!",
            replaceWith = ReplaceWith("load()", "com.td.out.TDRewardVideoAd")
        )
        fun load(
            unitId: String,
            request: TDRewardVideoConfig,
            loadListener: TDRewardVideoLoadListener
        ) {
            TaskRunner.execute {
                RewardVideoLoader(
                    unitId,
                    request,
                    object : RewardVideoLoader.RewardVideoLoadListener {
                        init {
                            // Registration happens as the object is constructed, ahead of the
                            // `.load()` call on the loader.
                            loading += this
                        }

                        override fun onLoaderLoadSuccess(bean: TDRewardVideoBean) {
                            loading -= this
                            // No render step is performed; playback is left to the caller's later
                            // `show()` call.
                            loadListener.onAdLoaded(RewardVideoAdImpl(bean, request))
                        }

                        // The message is discarded, so the listener receives only the TDError.
                        override fun onLoaderLoadFail(message: String, error: TDError) {
                            loading -= this
                            loadListener.onError(error)
                        }
                    }
                ).load()
            }
        }
    }

}
