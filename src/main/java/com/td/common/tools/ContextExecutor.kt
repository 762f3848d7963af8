package com.td.common.tools

import android.content.Context
import android.os.Handler

/**
 * Runs a task on the given context's main thread.
 */
object ContextExecutor {
    fun execute(context: Context, task: Runnable) {
        Handler(context.mainLooper).post(task)
    }
}
