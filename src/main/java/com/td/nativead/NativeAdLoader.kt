/*
 * Loads native ads through BaseAdLoader, supplying how a response becomes a TDNativeBean and using
 * the NativeAds cache as its store.
 */
package com.td.nativead

import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDNativeBean
import com.td.out.TDNativeConfig

/**
 * desc   : native加载器
 */
internal class NativeAdLoader(
    unitId: String,
    request: TDNativeConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDNativeBean>
) : BaseAdLoader<TDNativeBean, TDNativeConfig, NativeAds>(unitId, request, loaderListener) {

    override fun parseBean(jsonStr: String): TDNativeBean {
        val bean = TDNativeBean()
        // While parsing, the bean is tagged with this loader's unit id.
        bean.parseFromJson(getUnitId(), jsonStr)
        return bean
    }

    override fun getDao(): NativeAds = NativeAds

    interface NativeLoadListener : BaseAdLoader.LoaderLoadListener<TDNativeBean>
}
