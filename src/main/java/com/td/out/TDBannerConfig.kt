/*
 * Banner load settings: only the ad timeout, defaulting to DEFAULT_TIMEOUT_SECONDS.
 */
package com.td.out

import com.td.core.base.load.AdConfig

class TDBannerConfig @JvmOverloads constructor(adTimeOut: Int = DEFAULT_TIMEOUT_SECONDS) : AdConfig(adTimeOut)
