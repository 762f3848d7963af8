package com.td.core.setting

import com.td.core.cache.entity.StrategyBean

/**
 * Holds the strategy fetched at init; null until then.
 */
object SettingManager {
    @Volatile
    var strategyBean: StrategyBean? = null
}
