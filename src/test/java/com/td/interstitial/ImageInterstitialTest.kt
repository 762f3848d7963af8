/*
 * Runs an image interstitial from load to close against the stub. Showing before load fails, and
 * the loaded ad stays in the cache until it is shown. The started activity displays the image,
 * opens the click url and closes through its second child.
 */
package com.td.interstitial

import android.widget.FrameLayout
import android.widget.TextView
import com.td.Events
import com.td.ad
import com.td.common.view.BeautifulImageView
import com.td.out.TDInterstitialAd
import com.td.out.TDInterstitialConfig
import com.td.startSdk
import com.td.stub.AdServerStub
import com.td.trackedEvents
import com.td.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageInterstitialTest {
    private lateinit var server: AdServerStub

    @After
    fun stop() = server.close()

    @Test
    fun imageInterstitialShowsClicksAndCloses() {
        server = startSdk { serve("ii", ad("imageUrl" to "$url/files/i.png", "clickUrl" to "https://x.test/i")) }
        val events = Events()
        val interstitial = TDInterstitialAd("ii", TDInterstitialConfig()).apply { setListener(events) }
        // Showing before any load reports AD_IS_LOADING as the only event.
        interstitial.show()
        assertEquals(listOf("showFail:AD_IS_LOADING"), events.names)
        interstitial.load()
        events.await("loaded")
        val id = server.requestsTo("/bid").single().json().getString("id")
        assertNotNull(CacheManager.findByIdAndUnitId(id, "ii"))
        interstitial.show()

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric does not launch started activities, so the activity is built by hand from
        // the intent that show() recorded.
        val activity = Robolectric.buildActivity(TDInterstitialImageActivity::class.java, app.nextStartedActivity).setup().get()
        val root = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val image = root.getChildAt(0) as BeautifulImageView
        assertEquals("${server.url}/files/i.png", image.imageUrl)
        assertTrue(events.has("showed"))
        waitUntil { server.trackedEvents().containsAll(listOf("AD_SHOW_SUCCESS", "EFFECTIVE_IMPRESSION")) }
        // The shown ad has left the cache under its bid id.
        assertNull(CacheManager.findByIdAndUnitId(id, "ii"))

        image.performClick()
        assertTrue(events.has("clicked"))
        assertEquals("https://x.test/i", app.nextStartedActivity.dataString)
        (root.getChildAt(1) as TextView).performClick()
        // The root's second child is the close text; clicking it reports dismissed and finishes
        // the activity.
        assertTrue(events.has("dismissed"))
        assertTrue(activity.isFinishing)
    }
}
