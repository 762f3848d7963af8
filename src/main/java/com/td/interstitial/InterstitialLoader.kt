/*
 * Turns a server response into a TDInterstitialBean and readies it before it is delivered.
 * parseBean and deliverBean override BaseAdLoader. Delivery passes non-VAST beans straight
 * through. VAST beans first go through runInContext; then their XML is parsed asynchronously, the
 * result is stored on the bean, the video's first frame is preloaded, and the video file is used
 * from the cache or downloaded. Each failure reports a TDError plus a flag saying whether it
 * counts as a show failure.
 */
package com.td.interstitial

import android.net.Uri
import com.td.common.glide.Glide
import com.td.common.glide.frame.VideoFrameLoader
import com.td.common.glide.request.RequestOptions
import com.td.common.glide.transformation.ImageTransformation
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDInterstitialBean
import com.td.core.context.AppContext
import com.td.core.vast.VastBean
import com.td.out.TDInterstitialConfig
import com.td.playercommon.video.TDVideoDownloadService
import com.td.playercommon.video.VideoCacheUtil

internal class InterstitialLoader(
    unitId: String,
    request: TDInterstitialConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDInterstitialBean>
) : BaseAdLoader<TDInterstitialBean, TDInterstitialConfig, CacheManager>(unitId, request, loaderListener) {

    override fun parseBean(jsonStr: String): TDInterstitialBean {
        return TDInterstitialBean().apply {
            parseFromJson(getUnitId(), jsonStr)
        }
    }

    /**
     * CacheManager is a Kotlin object, so every loader uses the same cache store.
     */
    override fun getDao(): CacheManager = CacheManager

    fun loadInterstitial(
        bean: TDInterstitialBean,
        successCallback: (TDInterstitialBean) -> Unit,
        failCallback: (error: TDError, countAsShowFail: Boolean) -> Unit
    ) {

        // An empty vast string marks a non-VAST ad, which needs no parsing or media download and
        // succeeds at once.
        if (bean.vast.isEmpty()) {
            successCallback(bean)
            return
        }

        // Runs only after runInContext succeeds. Its outcomes arrive later through the parser's
        // callback, so loadInterstitial returns before success or failure is known.
        fun parseVast(bean: TDInterstitialBean) {
            VastBean.parseFromXmlAsync(bean.vast) { vastBean: VastBean? ->
                if (vastBean == null) {
                    // parse vast fail
                    failCallback(TDError.AD_NO_CONTENT, false)
                    return@parseFromXmlAsync
                }
                val detail = vastBean.detail
                if (detail == null) {
                    // vast without detail
                    failCallback(TDError.AD_NO_CONTENT, false)
                    return@parseFromXmlAsync
                }

                // All three parse failures report AD_NO_CONTENT with countAsShowFail false.
                if (detail.videoUrl.isEmpty()) {
                    // vast without video media file
                    failCallback(TDError.AD_NO_CONTENT, false)
                    return@parseFromXmlAsync
                }

                // The VAST result is attached before the cache check, so the delivered bean
                // carries detail, end cards and trackers for the show listener.
                bean.vastBean = vastBean

                val uri = Uri.parse(detail.videoUrl)

                AppContext.context.also { context->
                    // preload the first frame of the video
                    Glide.with(context)
                        .b(
                            RequestOptions()
                                .frame(0)
                        )
                        .load(VideoFrameLoader(detail.videoUrl))
                        .apply(
                            RequestOptions.bitmapTransform(
                                ImageTransformation(context)
                            )
                        )
                        .X()

                    // A video already in VideoCacheUtil's cache succeeds without a download.
                    if (VideoCacheUtil.isCached(context, uri)) {
                        successCallback(bean)
                        return@parseFromXmlAsync
                    }


                    TDVideoDownloadService.download(
                        context,
                        uri,
                        object : TDVideoDownloadService.DownloadListener {
                            override fun onDownloadSuccess() {
                                successCallback(bean)
                            }

                            override fun onDownloadFailed(msg: String?) {
                                LogUtil.w("download failed $msg")
                                // A failed download is the only case here flagged to count as a
                                // show failure, reported as NETWORK_ERROR.
                                failCallback(TDError.NETWORK_ERROR, true)
                            }

                        })
                }
            }
        }

        // parseVast starts only from runInContext's success path; its failures go straight to the
        // caller's failCallback.
        runInContext(
            bean = bean,
            successCallback = {
                parseVast(bean)
            },
            failCallback = failCallback
        )
    }

    /**
     * Each bean handed to deliverBean goes through loadInterstitial.
     */
    override fun deliverBean(
        bean: TDInterstitialBean,
        successCallback: (TDInterstitialBean) -> Unit,
        failCallback: (error: TDError, countAsShowFail: Boolean) -> Unit
    ) {
        loadInterstitial(bean, successCallback, failCallback)
    }

    /**
     * Adds no members; it only names the base listener type for interstitial beans.
     */
    interface InterstitialLoadListener : BaseAdLoader.LoaderLoadListener<TDInterstitialBean>

}
