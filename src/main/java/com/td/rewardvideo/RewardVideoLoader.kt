/*
 * Turns a reward video bean into a playable ad. The base loader calls deliverBean, which hands the
 * bean to loadRewardVideo, and that passes asynchronous VAST parsing to runInContext. Parsing
 * reads the bean's vast XML. A missing result, a missing detail or an empty video URL fails with
 * AD_NO_CONTENT and a false flag. Otherwise the parsed VAST is stored on the bean and a frame
 * prefetch starts. Success is reported at once if the video is already cached, or after a
 * download; a failed download reports NETWORK_ERROR with a true flag.
 */
package com.td.rewardvideo

import android.net.Uri
import com.td.common.glide.Glide
import com.td.common.glide.frame.VideoFrameLoader
import com.td.common.glide.request.RequestOptions
import com.td.common.glide.transformation.ImageTransformation
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.core.context.AppContext
import com.td.core.vast.VastBean
import com.td.out.TDRewardVideoConfig
import com.td.playercommon.video.TDVideoDownloadService
import com.td.playercommon.video.VideoCacheUtil

@Suppress("unused")
class RewardVideoLoader(
    unitId: String, request: TDRewardVideoConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDRewardVideoBean>
) : BaseAdLoader<TDRewardVideoBean, TDRewardVideoConfig, RewardVideos>(
    unitId, request,
    loaderListener
) {

    interface RewardVideoLoadListener : LoaderLoadListener<TDRewardVideoBean>

    /**
     * Each branch below calls exactly one callback, either directly or from one of the download
     * listener's two methods, and always from inside the parse callback.
     */
    private fun parseVastAsync(
        bean: TDRewardVideoBean, successCallback: (TDRewardVideoBean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        VastBean.parseFromXmlAsync(bean.vast) { vast ->
            if (vast == null) {
                failCallback(TDError.AD_NO_CONTENT, false)
                return@parseFromXmlAsync
            }
            // The labeled return leaves only the parse lambda, because parseVastAsync has already
            // returned by the time this callback runs.
            val detail = vast.detail ?: run {
                failCallback(TDError.AD_NO_CONTENT, false)
                return@parseFromXmlAsync
            }
            if (detail.videoUrl.isEmpty()){
                failCallback(TDError.AD_NO_CONTENT, false)
                return@parseFromXmlAsync
            }

            // vastBean is assigned only after all three checks pass, so a bean that fails parsing
            // keeps whatever vastBean it already had.
            bean.vastBean = vast
            val videoUri = Uri.parse(detail.videoUrl)
            val context = AppContext.context

            // Prefetch a frame of the video, then make sure the video file itself is cached
            Glide.with(context).b(
                RequestOptions().frame(0L)
            ).load(VideoFrameLoader(detail.videoUrl)).apply(RequestOptions.bitmapTransform(ImageTransformation(context))).X()


            // The prefetch call above is not checked, so success depends only on the video file
            // being cached or downloaded.
            if (VideoCacheUtil.isCached(context, videoUri)) {
                successCallback(bean)
            } else {
                TDVideoDownloadService.download(
                    context,
                    videoUri,
                    object : TDVideoDownloadService.DownloadListener {
                        override fun onDownloadSuccess() {
                            successCallback(bean)
                        }

                        override fun onDownloadFailed(message: String?) {
                            LogUtil.w("download failed $message")
                            // Only a download failure sets the flag to true, and only it uses
                            // NETWORK_ERROR; every parse failure passes false with AD_NO_CONTENT.
                            failCallback(TDError.NETWORK_ERROR, true)
                        }
                    })
            }
        }
    }

    fun loadRewardVideo(
        bean: TDRewardVideoBean, successCallback: (TDRewardVideoBean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        // Parsing is wrapped in a lambda, so it starts only if runInContext invokes it;
        // runInContext also gets failCallback.
        runInContext(bean, { parseVastAsync(bean, successCallback, failCallback) }, failCallback)
    }

    override fun deliverBean(
        bean: TDRewardVideoBean, successCallback: (TDRewardVideoBean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        loadRewardVideo(bean, successCallback, failCallback)
    }

    override fun parseBean(jsonStr: String): TDRewardVideoBean {
        val bean = TDRewardVideoBean()
        // The bean is parsed with this loader's unit id as well as the JSON text.
        bean.parseFromJson(getUnitId(), jsonStr)
        return bean
    }

    override fun getDao(): RewardVideos {
        return RewardVideos
    }

    override fun getExtraParams(): Map<String, Any> {
        return HashMap<String, Any>().apply {
            // The requested video size is 320 by 480, sent under the keys videoWidth and
            // videoHigh.
            put("videoWidth", 320)
            put("videoHigh", 480)
        }
    }
}
