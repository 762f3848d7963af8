package com.td.common.ext

import android.graphics.Rect
import android.view.View

/**
 * True when the view is attached, shown and some part of it lies on the screen.
 */
fun View.isOnScreen(): Boolean {
    if (!isAttachedToWindow || !isShown) return false
    val screen = resources.displayMetrics
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location[0] < screen.widthPixels && location[1] < screen.heightPixels &&
        location[0] + width > 0 && location[1] + height > 0
}

/**
 * True when at least this fraction of the view's area is visible.
 */
fun View.isVisibleAtLeast(fraction: Float): Boolean {
    val area = width.toLong() * height
    if (area == 0L || !isShown) return false
    val visible = Rect()
    if (!getGlobalVisibleRect(visible)) return false
    return visible.width().toLong() * visible.height() >= area * fraction
}
