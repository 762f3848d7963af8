/*
 * Keeps one SQLiteOpenHelper for the ad cache, built on the first getInstance from
 * AppContext.context. Because that context is lateinit, the first call throws unless TDSDK.init
 * has already set it. Each bean type has its own table with the same five columns, and raising
 * DB_VERSION drops every table and recreates it, losing the cached ads.
 */
package com.td.core.cache.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.td.core.context.AppContext

/**
 * The ad cache: a table per bean class, named after it, holding each ad's JSON.
 */
class DbHelper private constructor(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        TABLES.forEach {
            db.execSQL(
                "CREATE TABLE $it ($COLUMN_ID TEXT NOT NULL, $COLUMN_UNIT_ID TEXT NOT NULL, " +
                    "$COLUMN_CACHE_TIME INTEGER NOT NULL, $COLUMN_CACHE_END_TIME INTEGER NOT NULL, $COLUMN_JSON TEXT NOT NULL)"
            )
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        onCreate(db)
    }

    companion object {
        private const val DB_NAME = "td_ad_cache.db"
        private const val DB_VERSION = 1
        const val COLUMN_ID = "id"
        const val COLUMN_UNIT_ID = "unit_id"
        const val COLUMN_CACHE_TIME = "cache_time"
        const val COLUMN_CACHE_END_TIME = "cache_end_time"
        const val COLUMN_JSON = "json"
        /**
         * Each name must equal the simple name of a bean class, since BaseDao uses the class name
         * as the table name.
         */
        private val TABLES = listOf("TDBannerBean", "TDInterstitialBean", "TDNativeBean", "TDRewardVideoBean", "TDSplashBean")

        @Volatile
        private var instance: DbHelper? = null

        /**
         * Checks again inside the lock, so concurrent first calls still create only one instance.
         */
        fun getInstance(): DbHelper = instance ?: synchronized(this) {
            instance ?: DbHelper(AppContext.context).also { instance = it }
        }
    }
}
