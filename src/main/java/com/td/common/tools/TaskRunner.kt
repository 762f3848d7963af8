package com.td.common.tools

/**
 * Runs the public entry points' loads off the caller's thread.
 */
object TaskRunner {
    fun execute(block: () -> Unit) = TaskExecutor.execute(block)
}
