package com.td.core.base.load

import com.td.core.base.bean.AdBean

/**
 * The cache of one ad type, as the loaders and ads use it.
 */
interface AdDao<Bean : AdBean> {
    /** The newest cached ad of the placement, or null. */
    fun findByUnitId(unitId: String): Bean?

    fun findByIdAndUnitId(id: String, unitId: String): Bean?

    /** True when a row was removed. */
    fun deleteByIdAndUnitId(id: String, unitId: String): Boolean

    /** Inserts the ad, or overwrites the row with its id and placement. */
    fun save(bean: Bean, id: String, unitId: String)
}
