package com.td.nativead

import com.td.core.base.load.BaseDao
import com.td.core.cache.db.DbHelper
import com.td.core.cache.entity.TDNativeBean

/**
 * The cache of TDNativeBean.
 */
object NativeAds : BaseDao<TDNativeBean>(DbHelper.getInstance())
