/*
 * Reloads a banner repeatedly through the refreshable base loader. It parses each response into a
 * TDBannerBean and uses TDBannerDao, the same way BannerAdLoader does.
 */
package com.td.banner

import com.td.core.base.load.BaseAdLoader
import com.td.core.base.load.RefreshableAdLoader
import com.td.core.cache.entity.TDBannerBean
import com.td.out.TDBannerConfig

/**
 * desc   : banner自动刷新加载器
 */
internal class BannerRefreshLoader(
        refreshInterval: Long,
        unitId: String,
        request: TDBannerConfig,
        loaderListener: BaseAdLoader.LoaderLoadListener<TDBannerBean>,
        refreshInterceptor: () -> Boolean
) : RefreshableAdLoader<TDBannerBean, TDBannerConfig, TDBannerDao>(
        refreshInterval,  unitId, request, loaderListener, refreshInterceptor) {

    /**
     * The interval, listener and refreshInterceptor all go straight to the base class. TDBannerAd
     * passes an interval in milliseconds and an interceptor that is true while its view is not
     * showing.
     */
    override fun parseBean(jsonStr: String): TDBannerBean {
        val bean = TDBannerBean()
        bean.parseFromJson(getUnitId(), jsonStr)
        return bean
    }

    override fun getDao(): TDBannerDao = TDBannerDao



}
