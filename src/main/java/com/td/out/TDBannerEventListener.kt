/*
 * Banner ad events; adds nothing to the base event listener.
 */
package com.td.out

import com.td.core.base.ad.BaseAdEventListener

interface TDBannerEventListener : BaseAdEventListener
