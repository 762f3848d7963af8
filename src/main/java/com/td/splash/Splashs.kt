package com.td.splash

import com.td.core.base.load.BaseDao
import com.td.core.cache.db.DbHelper
import com.td.core.cache.entity.TDSplashBean

/**
 * The cache of TDSplashBean.
 */
object Splashs : BaseDao<TDSplashBean>(DbHelper.getInstance())
