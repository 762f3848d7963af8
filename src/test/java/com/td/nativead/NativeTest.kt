/*
 * Checks native ads both as SDK-rendered templates and as views the app binds itself. Rendering or
 * binding before load fails. The template fills its title, description and button from the first
 * served ad. Bound views report show, click and close through the listener and through tracking,
 * and they report nothing after destroy.
 */
package com.td.nativead

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.td.Events
import com.td.ad
import com.td.startSdk
import com.td.trackedEvents
import com.td.out.TDNative
import com.td.out.TDNativeAd
import com.td.out.TDNativeConfig
import com.td.pack.R
import com.td.stub.AdServerStub
import com.td.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeTest {
    private lateinit var server: AdServerStub
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    /** Serves two ads; each test has its own placement, as the cache outlives a test. */
    private fun start(id: String) {
        // Only the second ad has an icon, so the later load can be told apart from the first.
        server = startSdk {
            serve(id, ad("title" to "T1", "description" to "D1", "ctaText" to "Get", "rating" to 4.5,
                "clickUrl" to "https://x.test/1"))
            serve(id, ad("title" to "T2", "description" to "D2", "ctaText" to "Buy", "rating" to 3.0,
                "icon" to "https://x.test/i.png", "clickUrl" to "https://x.test/2"))
        }
    }

    @Test
    fun templateAdRendersShowsAndClicks() {
        start("nt")
        val events = Events()
        val nativeAd = TDNativeAd("nt", TDNativeConfig()).apply { setListener(events) }
        nativeAd.renderForTemplate(activity)
        assertEquals(listOf("renderFail:AD_IS_LOADING"), events.names)
        // Binding without a loaded ad returns false and adds no event.
        assertFalse(nativeAd.bindViewsForInteraction(FrameLayout(activity), listOf(), TextView(activity)))
        nativeAd.load()
        events.await("loaded")
        // Rendering hands the view to onRenderSuccess; showed is awaited only after the view is
        // attached to the activity.
        nativeAd.renderForTemplate(activity)
        val view = events.rendered!!
        assertEquals("T1", view.findViewById<TextView>(R.id.td_tv_native_title).text)
        assertEquals("D1", view.findViewById<TextView>(R.id.td_tv_native_desc).text)
        val cta = view.findViewById<Button>(R.id.td_btn_native_cta)
        assertEquals("Get", cta.text)
        activity.setContentView(view)
        events.await("showed")
        cta.performClick()
        assertTrue(events.has("clicked"))
        assertEquals("https://x.test/1",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        waitUntil { server.trackedEvents().containsAll(listOf("EFFECTIVE_IMPRESSION", "CLICK")) }

        // The shown ad left the cache, so the next load gets the second ad from the server.
        val loaded = Events()
        // The static loader with a fresh listener gets the second ad, and the typed getters read
        // its fields, with the rating as a Double.
        TDNative.load("nt", TDNativeConfig(), loaded)
        loaded.await("loaded")
        val ad = loaded.loaded as TDNative
        assertEquals(listOf("T2", "D2", "Buy", "https://x.test/i.png"),
            listOf(ad.getTitle(), ad.getDescription(), ad.getCTAText(), ad.getIcon()))
        assertEquals(3.0, ad.getRating(), 0.0)
    }

    @Test
    fun boundViewsReportShowClickAndDislike() {
        start("nb")
        val events = Events()
        val nativeAd = TDNativeAd("nb", TDNativeConfig(TDNativeConfig.NativeType.SELF_RENDER))
            .apply { setListener(events) }
        nativeAd.load()
        events.await("loaded")
        val container = FrameLayout(activity)
        val title = TextView(activity).apply { text = nativeAd.getAd()!!.getTitle() }
        val close = TextView(activity)
        container.addView(title)
        container.addView(close)
        activity.setContentView(container)
        // Binding succeeds once the ad is loaded; the title becomes the clickable view and close
        // becomes the dismiss view.
        assertTrue(nativeAd.bindViewsForInteraction(container, listOf(title), close))
        events.await("showed")
        // Showing takes the ad out of the native cache for this unit.
        assertEquals(null, NativeAds.findByUnitId("nb"))
        title.performClick()
        assertEquals("https://x.test/1",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        close.performClick()
        // The callbacks arrive in exactly this order, with no duplicates.
        assertEquals(listOf("loaded", "showed", "clicked", "dismissed"), events.names)
        waitUntil { server.trackedEvents().containsAll(listOf("EFFECTIVE_IMPRESSION", "CLICK", "CLOSE")) }
        nativeAd.destroy()
        // After destroy a click adds no event, so the count stays at four.
        title.performClick()
        assertEquals(4, events.names.size)
    }
}
