/*
 * Loader for splash ads. It parses JSON into a TDSplashBean tagged with the unit id, uses Splashs
 * as its DAO and sends fixed image-size parameters. In deliverBean it starts an image prefetch and
 * then reports success. isEnabled returns the private ready flag, which starts false.
 */
package com.td.splash

import com.td.common.glide.Glide
import com.td.core.TDError
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDSplashBean
import com.td.core.context.AppContext
import com.td.out.TDSplashConfig

@Suppress("unused")
class SplashLoader(
    unitId: String, request: TDSplashConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDSplashBean>
) : BaseAdLoader<TDSplashBean, TDSplashConfig, Splashs>(
    unitId, request,
    loaderListener
) {

    private var ready = false
    override fun isEnabled(): Boolean {
        return ready
    }

    override fun parseBean(jsonStr: String): TDSplashBean {
        val bean = TDSplashBean()
        bean.parseFromJson(getUnitId(), jsonStr)
        return bean
    }

    override fun getDao(): Splashs {
        return Splashs
    }

    override fun getExtraParams(): Map<String, Any> {
        return HashMap<String, Any>().apply {
            // The preferred size and the minimum size are the same pair, 720 by 1280.
            put("imageWidth", 720)
            put("imageHigh", 1280)

            put("imageWidthMin", 720)
            put("imageHighMin", 1280)
        }
    }

    override fun deliverBean(
        bean: TDSplashBean, successCallback: (TDSplashBean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        // Prefetch the splash image before reporting success
        Glide.with(AppContext.context).load(bean.imageUrl).X()
        // Success is reported right after the prefetch call, and failCallback is never used here.
        successCallback(bean)
    }

    interface SplashLoadListener : LoaderLoadListener<TDSplashBean>
}
