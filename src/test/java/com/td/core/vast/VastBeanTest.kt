/*
 * Checks the asynchronous VAST parser. A document that uses every field the parser reads maps each
 * url to its bean property. Malformed XML gives null, and a valid ad without creatives gives null
 * parts. The video interstitial test also uses vastXml, with the stub's url as base.
 */
package com.td.core.vast

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A VAST document using every field read, its urls under [base]. */
fun vastXml(base: String) = """<VAST><Ad><InLine><Impression><![CDATA[ $base/imp?a=1 ]]></Impression>
<Creatives><Creative><Linear><TrackingEvents>
${listOf("start", "pause", "resume", "skip", "close", "mute", "unmute").joinToString("") { "<Tracking event=\"$it\">$base/$it</Tracking>" }}
<Tracking event="progress" offset="00:00:05">$base/p5</Tracking></TrackingEvents>
<VideoClicks><ClickThrough>$base/landing</ClickThrough><ClickTracking>$base/click</ClickTracking></VideoClicks>
<MediaFiles><MediaFile><![CDATA[$base/files/v.mp4]]></MediaFile></MediaFiles></Linear></Creative>
<Creative><CompanionAds><Companion><StaticResource>$base/banner.png</StaticResource>
<TrackingEvents><Tracking event="creativeView">$base/banner-imp</Tracking></TrackingEvents>
<CompanionClickThrough>$base/banner</CompanionClickThrough><CompanionClickTracking>$base/banner-click</CompanionClickTracking>
</Companion></CompanionAds></Creative>
<Creative><NonLinearAds><NonLinear><StaticResource>$base/endcard.jpg</StaticResource>
<NonLinearClickThrough>$base/endcard</NonLinearClickThrough><NonLinearClickTracking>$base/endcard-click</NonLinearClickTracking>
</NonLinear><TrackingEvents><Tracking event="creativeView">$base/endcard-imp</Tracking></TrackingEvents>
</NonLinearAds></Creative></Creatives></InLine></Ad></VAST>"""

@RunWith(RobolectricTestRunner::class)
class VastBeanTest {
    private fun parse(xml: String): VastBean? {
        // The queue takes no nulls, so a null result is put as Unit; poll waits up to 5 s, and the
        // cast gives null for Unit or for a timeout.
        val result = LinkedBlockingQueue<Any>()
        VastBean.parseFromXmlAsync(xml) { result.put(it ?: Unit) }
        return result.poll(5, TimeUnit.SECONDS) as? VastBean
    }

    @Test
    fun readsEveryField() {
        val b = parse(vastXml("t"))!!
        val d = b.detail!!
        val i = d.items!![0]
        val e = b.endCards!![0]
        // One joined string compares every field at once. Progress trackers are keyed by seconds:
        // start at 0, offset 00:00:05 at 5. The spaces around the CDATA impression url are
        // trimmed. Unmute feeds volumeOn and mute feeds volumeOff.
        assertEquals(
            "[t/imp?a=1] t/files/v.mp4 t/landing [t/click] [t/pause] [t/resume] [t/skip] [t/close] [t/unmute] [t/mute] " +
                "{0=[t/start], 5=[t/p5]} t/banner.png t/banner-imp t/banner [t/banner-click] " +
                "t/endcard.jpg [t/endcard-imp] [t/endcard-click] t/endcard",
            listOf(
                b.impressionTrackers, d.videoUrl, d.clickUrl, d.clickTrackers, d.pausedTrackers, d.resumedTrackers,
                d.skipTrackers, d.closeTrackers, d.volumeOnTrackers, d.volumeOffTrackers, d.progressTrackers,
                i.imageUrl, i.impressionUrl, i.clickUrl, i.clickTrackers, e.imageUrl, e.impressionTrackers,
                e.clickTrackers, e.clickUrl,
            ).joinToString(" "),
        )
    }

    @Test
    fun malformedIsNullAndMissingPartsAreNull() {
        // The unclosed InLine makes the XML malformed, so the parser gives no bean.
        assertNull(parse("<VAST><Ad><InLine></Ad></VAST>"))
        // A Wrapper ad followed by an InLine with empty Creatives still parses, but with neither
        // detail nor end cards.
        val b = parse("<VAST><Ad><Wrapper/></Ad><Ad><InLine><Creatives/></InLine></Ad></VAST>")!!
        assertNull(b.detail ?: b.endCards)
    }
}
