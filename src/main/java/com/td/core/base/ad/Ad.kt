package com.td.core.base.ad

/**
 * A loaded ad; the app sets the listener that hears how it is shown.
 */
interface Ad<L : BaseAdEventListener> {
    var eventListener: L?
}
