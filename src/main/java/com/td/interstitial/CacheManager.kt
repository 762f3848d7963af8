package com.td.interstitial

import com.td.core.base.load.BaseDao
import com.td.core.cache.db.DbHelper
import com.td.core.cache.entity.TDInterstitialBean

/**
 * The cache of TDInterstitialBean.
 */
object CacheManager : BaseDao<TDInterstitialBean>(DbHelper.getInstance())
