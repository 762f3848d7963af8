/*
 * Stores banner beans in the shared database through BaseDao, with rows matched on id and unit_id.
 * The first lambda in each call passes the parameter values in the order of their @Column
 * annotations. save inserts the bean when no row matches the pair and updates that row otherwise.
 */
package com.td.banner

import com.td.common.iso.annotation.Column
import com.td.core.base.load.BaseDao
import com.td.core.cache.db.DbHelper
import com.td.core.cache.entity.TDBannerBean

object TDBannerDao : BaseDao<TDBannerBean>(DbHelper.getInstance()) {
    override fun findByUnitId(@Column(columnName = "unit_id") unitId: String): TDBannerBean? {
        // Several rows can share a unit id, and sorting by cache_time DESC makes the first result
        // the most recently cached one.
        val result = select(TDBannerBean::class.java,
                { arrayOf(unitId) },
                { arrayOf<Any>() },
                "cache_time DESC",
                null)
        // An empty result yields null.
        return if (result.isNotEmpty()) result[0] else null
    }

    override fun findByIdAndUnitId(@Column(columnName = "id") id: String,
                                   @Column(columnName = "unit_id") unitId: String): TDBannerBean? {
        // At most one row is fetched, with no ordering applied.
        val result = select(TDBannerBean::class.java,
                { arrayOf(id, unitId) },
                null,
                "",
                1)
        return if (result.isNotEmpty()) result[0] else null
    }

    override fun deleteByIdAndUnitId(@Column(columnName = "id") id: String,
                                     @Column(columnName = "unit_id") unitId: String): Boolean {
        // Returns true only if at least one row was deleted.
        return delete(TDBannerBean::class.java,
                { arrayOf(id, unitId) },
                null) > 0
    }

    override fun save(bean: TDBannerBean,
                      @Column(columnName = "id") id: String,
                      @Column(columnName = "unit_id") unitId: String) {
        // An existing id and unit pair is updated in place instead of being inserted again.
        if (findByIdAndUnitId(id, unitId) == null) {
            insert(bean)
        } else {
            update(bean,
                    { arrayOf(id, unitId) },
                    null)
        }
    }
}
