package com.td.rewardvideo

import com.td.core.base.load.BaseDao
import com.td.core.cache.db.DbHelper
import com.td.core.cache.entity.TDRewardVideoBean

/**
 * The cache of TDRewardVideoBean.
 */
object RewardVideos : BaseDao<TDRewardVideoBean>(DbHelper.getInstance())
