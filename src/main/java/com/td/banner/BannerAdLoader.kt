/*
 * Loads a banner ad once through the shared base loader. It supplies how raw JSON becomes a
 * TDBannerBean and that TDBannerDao handles banner caching.
 */
package com.td.banner

import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDBannerBean
import com.td.out.TDBannerConfig

/**
 * desc   : banner加载器
 */
internal class BannerAdLoader(
        unitId: String,
        request: TDBannerConfig,
        loaderListener: BaseAdLoader.LoaderLoadListener<TDBannerBean>
) : BaseAdLoader<TDBannerBean, TDBannerConfig, TDBannerDao>(unitId, request, loaderListener) {

    override fun parseBean(jsonStr: String): TDBannerBean {
        val bean = TDBannerBean()
        // The bean is filled from the JSON together with this loader's unit id.
        bean.parseFromJson(getUnitId(), jsonStr)
        return bean
    }

    override fun getDao(): TDBannerDao = TDBannerDao
    /**
     * This is a banner-named form of the generic load listener, and TDBannerAd's refresh callback
     * implements it.
     */
    interface BannerLoaderListener : BaseAdLoader.LoaderLoadListener<TDBannerBean>
}
