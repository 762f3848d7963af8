/*
 * Keeps at most one pending timeout per placement. Starting a new one for a unitId cancels the
 * previous one, and cancel drops it before it fires. Timeouts fire on one daemon thread.
 */
package com.td.core.base

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Load timeouts, one pending per placement.
 */
object LoadScheduler {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "td-timeout").apply { isDaemon = true } }
    private val pending = ConcurrentHashMap<String, ScheduledFuture<*>>()

    fun startTimeout(unitId: String, requestId: String, timeoutMs: Long, onTimeout: (String, String) -> Unit) {
        // put returns the future it replaced, which is cancelled without interrupting it if it is
        // already running.
        pending.put(unitId, scheduler.schedule({
            pending.remove(unitId)
            // Runs on the timeout thread with the unitId and requestId given at start.
            onTimeout(unitId, requestId)
        }, timeoutMs, TimeUnit.MILLISECONDS))?.cancel(false)
    }

    fun cancel(unitId: String) {
        pending.remove(unitId)?.cancel(false)
    }
}
