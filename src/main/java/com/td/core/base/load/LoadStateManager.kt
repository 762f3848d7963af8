/*
 * Keeps one atomic load state per unit id in a static map shared by all loaders, starting at
 * PENDING. forceSetState overwrites it when a load begins, and compareAndSetState changes it only
 * from an expected value, so concurrent finishers can tell which one won. Each change that is made
 * goes to LoadStateRecorder.
 */
package com.td.core.base.load

import com.td.common.utils.LogUtil
import com.td.core.constants.TDStatus
import com.td.core.utils.LoadStateRecorder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

abstract class LoadStateManager {
    /**
     * 获取广告位对应的状态引用，不存在时以 PENDING 创建
     */
    private fun getOrCreateState(unitId: String): AtomicReference<TDStatus> =
        loadStates.getOrPut(unitId) { AtomicReference(TDStatus.PENDING) }

    /**
     * 强制设置广告加载状态（无条件修改）
     */
    protected fun forceSetState(unitId: String, state: TDStatus) {
        // getAndSet returns the previous value, so the recorder sees the real old state, not an
        // assumed one.
        val old = getOrCreateState(unitId).getAndSet(state)
        LoadStateRecorder.record(unitId = unitId, oldState = old, newState = state)
        LogUtil.d("Force change load state: $unitId, $old -> $state")
    }

    /**
     * 原子方式修改广告加载状态（同步操作）
     *
     * @param unitId    广告位ID
     * @param expected  期望的当前状态
     * @param new       修改成的新状态
     * @return          修改是否成功
     */
    protected fun compareAndSetState(
        unitId: String,
        expected: TDStatus,
        new: TDStatus
    ): Boolean {
        val stateRef = getOrCreateState(unitId)
        // AtomicReference compares by identity; for enum constants that equals value equality, so
        // the value read by getState works as the expected state.
        val success = stateRef.compareAndSet(expected, new)
        if (success) {
            LoadStateRecorder.record(unitId = unitId, oldState = expected, newState = new)
            LogUtil.d("CAS change load state success: $unitId, $expected -> $new")
        } else {
            // Read only for the log; it may already have changed again.
            val actual = stateRef.get()
            LogUtil.w("CAS change load state failed: $unitId, expected=$expected, current=$actual")
        }
        return success
    }

    /**
     * 获取广告加载状态
     *
     * @return 广告加载状态
     */
    protected fun getState(unitId: String) =
        if (unitId.isBlank()) TDStatus.FAIL else loadStates[unitId]?.get() ?: TDStatus.PENDING

    /**
     * 是否正在加载广告
     *
     * @return true-正在请求广告 false-没有请求广告
     */
    protected fun isInProgress(unitId: String): Boolean =
        getState(unitId) == TDStatus.PROGRESS

    companion object {
        /**
         * Entries are only added, by getOrCreateState; getState reads without creating, returning
         * PENDING for an unknown id and FAIL for a blank one.
         */
        private val loadStates = ConcurrentHashMap<String, AtomicReference<TDStatus>>()
    }
}
