package com.td.out

import com.td.core.base.load.AdConfig

/**
 * @param nativeType how the app shows the ad: the SDK's template or its own views
 */
class TDNativeConfig @JvmOverloads constructor(
    val nativeType: NativeType = NativeType.TEMPLATE,
    adTimeOut: Int = DEFAULT_TIMEOUT_SECONDS
) : AdConfig(adTimeOut) {
    enum class NativeType {
        /** renderForTemplate */
        TEMPLATE,

        /** bindViewsForInteraction */
        SELF_RENDER
    }
}
