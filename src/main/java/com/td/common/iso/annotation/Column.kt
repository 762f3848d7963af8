package com.td.common.iso.annotation

/**
 * Names the table column that a DAO method's parameter matches.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val columnName: String)
