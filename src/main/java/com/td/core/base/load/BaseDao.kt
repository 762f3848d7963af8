/*
 * Maps AdDao's lookups onto the SQLite table named after the bean class. Finds, delete and save
 * build their where clause through whereClause and bind the lambda's values as arguments. Rows are
 * written as id, placement, cache times and JSON, and turned back into beans by parsing that JSON.
 */
package com.td.core.base.load

import android.content.ContentValues
import android.database.Cursor
import com.td.common.iso.annotation.Column
import com.td.core.base.bean.AdBean
import com.td.core.cache.db.DbHelper
import java.lang.reflect.ParameterizedType

/**
 * Cache access for one bean class. The where-lambdas give the values of the calling method's
 * parameters that carry @Column, in order; those columns are matched, always through SQL
 * parameters. The optional second lambda gives further conditions, ANDed as they are.
 */
abstract class BaseDao<T : AdBean>(private val dbHelper: DbHelper) : AdDao<T> {

    /**
     * Read from the subclass's type argument, so a subclass must extend BaseDao with a concrete
     * bean class directly; for example, BaseDao<TDBannerBean> gives the class TDBannerBean and the
     * table TDBannerBean.
     */
    @Suppress("UNCHECKED_CAST")
    private val beanClass: Class<T>
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>

    /**
     * Ordered by cache_time descending and limited to one row, so a placement with several cached
     * ads gives the one received last.
     */
    override fun findByUnitId(@Column(columnName = "unit_id") unitId: String): T? =
        select(beanClass, { arrayOf(unitId) }, null, "cache_time DESC", 1).firstOrNull()

    override fun findByIdAndUnitId(@Column(columnName = "id") id: String,
                                   @Column(columnName = "unit_id") unitId: String): T? =
        select(beanClass, { arrayOf(id, unitId) }, null, "", 1).firstOrNull()

    override fun deleteByIdAndUnitId(@Column(columnName = "id") id: String,
                                     @Column(columnName = "unit_id") unitId: String): Boolean =
        delete(beanClass, { arrayOf(id, unitId) }, null) > 0

    override fun save(bean: T,
                      @Column(columnName = "id") id: String,
                      @Column(columnName = "unit_id") unitId: String) {
        // Matches on the id and unitId passed in, not on the bean's own fields; the written row
        // takes the bean's values.
        if (findByIdAndUnitId(id, unitId) == null) insert(bean) else update(bean, { arrayOf(id, unitId) }, null)
    }

    protected fun select(clazz: Class<T>, where: () -> Array<out Any>, extra: (() -> Array<out Any>)?,
                         orderBy: String, limit: Int?): List<T> {
        val (selection, args) = whereClause(where, extra)
        val cursor = dbHelper.readableDatabase.query(
            clazz.simpleName, null, selection, args, null, null, orderBy.ifEmpty { null }, limit?.toString()
        )
        // Reads rows until moveToNext fails; use closes the cursor even if read throws.
        return cursor.use { c -> generateSequence { if (c.moveToNext()) read(clazz, c) else null }.toList() }
    }

    protected fun insert(bean: T): Long =
        dbHelper.writableDatabase.insert(bean.javaClass.simpleName, null, values(bean))

    protected fun update(bean: T, where: () -> Array<out Any>, extra: (() -> Array<out Any>)?): Int {
        val (selection, args) = whereClause(where, extra)
        return dbHelper.writableDatabase.update(bean.javaClass.simpleName, values(bean), selection, args)
    }

    protected fun delete(clazz: Class<T>, where: () -> Array<out Any>, extra: (() -> Array<out Any>)?): Int {
        val (selection, args) = whereClause(where, extra)
        return dbHelper.writableDatabase.delete(clazz.simpleName, selection, args)
    }

    private fun whereClause(where: () -> Array<out Any>, extra: (() -> Array<out Any>)?): Pair<String?, Array<String>> {
        // The column names come from the method that encloses the lambda. The lambda must
        // therefore be written inside the DAO method whose @Column parameters it returns.
        // Parameters without @Column, such as save's bean, are skipped, so save yields [id,
        // unit_id].
        val columns = where.javaClass.enclosingMethod.parameterAnnotations.mapNotNull { annotations ->
            annotations.filterIsInstance<Column>().firstOrNull()?.columnName
        }
        // Extra values are turned into strings and joined as raw conditions, not bound as
        // arguments; for example, findByIdAndUnitId("a", "u") gives "id = ? AND unit_id = ?".
        val conditions = columns.map { "$it = ?" } + (extra?.invoke()?.map { it.toString() } ?: emptyList())
        // With no columns and no extra conditions, the selection is null and the statement matches
        // every row.
        val selection = conditions.joinToString(" AND ").ifEmpty { null }
        // Arguments come only from where, in order, so their count must equal the number of
        // placeholders.
        return selection to where().map { it.toString() }.toTypedArray()
    }

    private fun values(bean: T) = ContentValues().apply {
        put(DbHelper.COLUMN_ID, bean.id)
        put(DbHelper.COLUMN_UNIT_ID, bean.unitId)
        put(DbHelper.COLUMN_CACHE_TIME, bean.cacheTime)
        // Derived from cacheTime and expire; for example, a cacheTime of 1000 ms and an expire of
        // 1800 s store 1801000.
        put(DbHelper.COLUMN_CACHE_END_TIME, bean.getCacheEndTime())
        put(DbHelper.COLUMN_JSON, bean.json)
    }

    /**
     * The bean class needs a no-argument constructor; the bean's id and fields are rebuilt from
     * the stored JSON.
     */
    private fun read(clazz: Class<T>, c: Cursor): T = clazz.getDeclaredConstructor().newInstance().apply {
        parseFromJson(c.getString(c.getColumnIndexOrThrow(DbHelper.COLUMN_UNIT_ID)), c.getString(c.getColumnIndexOrThrow(DbHelper.COLUMN_JSON)))
        // parseFromJson sets cacheTime to now, so the stored time is put back; without it, a
        // cached ad would look newly received and its expiry would restart.
        cacheTime = c.getLong(c.getColumnIndexOrThrow(DbHelper.COLUMN_CACHE_TIME))
    }
}
