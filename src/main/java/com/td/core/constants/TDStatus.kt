package com.td.core.constants

/**
 * Load state of a placement.
 */
enum class TDStatus {
    PENDING, PROGRESS, TIMEOUT, SUCCESS, FAIL
}
