package com.td.core.base.load

/**
 * Settings shared by every ad type's config.
 *
 * @param adTimeOut seconds a load may take
 */
open class AdConfig(private val adTimeOut: Int = DEFAULT_TIMEOUT_SECONDS) {
    fun getAdTimeOut(): Int = adTimeOut

    companion object {
        const val DEFAULT_TIMEOUT_SECONDS = 5
    }
}
