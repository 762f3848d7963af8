package com.td.core.utils

import com.td.common.utils.LogUtil
import com.td.core.constants.TDStatus

/**
 * Records each load-state change of a placement in the log.
 */
object LoadStateRecorder {
    fun record(unitId: String, oldState: TDStatus, newState: TDStatus) {
        LogUtil.d("load state record: $unitId $oldState -> $newState at ${System.currentTimeMillis()}")
    }
}
