/*
 * Provides the SDK's three ways to run work: an unbounded cached pool for background tasks, one
 * scheduler thread for periodic tasks, and a handler on the main looper for posts. Every thread is
 * a daemon.
 */
package com.td.common.tools

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * The SDK's threads: background work, main-thread posts and periodic tasks.
 */
object TaskExecutor {
    private val background = Executors.newCachedThreadPool { Thread(it, "td-task").apply { isDaemon = true } }
    /**
     * A single thread, so periodic tasks run one at a time and a slow one delays the others.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "td-periodic").apply { isDaemon = true } }
    /**
     * Lazy, so the Handler is only built on the first post.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun execute(block: () -> Unit) {
        background.execute(block)
    }

    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * At a fixed rate, a run that takes longer than periodMs is followed at once by the next,
     * never overlapping it; cancel the returned Future to stop it.
     */
    fun schedulePeriodic(task: Runnable, initialDelayMs: Long, periodMs: Long): Future<*> =
        scheduler.scheduleAtFixedRate(task, initialDelayMs, periodMs, TimeUnit.MILLISECONDS)
}
