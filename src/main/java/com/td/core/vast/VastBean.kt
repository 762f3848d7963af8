package com.td.core.vast

import android.util.Xml
import com.td.common.tools.TaskExecutor
import com.td.common.utils.LogUtil
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.StringReader

/**
 * An inline VAST ad: the first `VAST/Ad/InLine` of the document.
 *
 * Read elements: `Impression`; `Creative/Linear` (first one only) -> [detail];
 * `Creative/CompanionAds/Companion` with a `StaticResource` -> [Detail.items];
 * `Creative/NonLinearAds/NonLinear` with a `StaticResource` -> [endCards].
 * Wrapper ads are not followed. Text values are trimmed, blank tracker URLs dropped.
 */
class VastBean internal constructor(
    val impressionTrackers: List<String>,
    val detail: Detail?,
    val endCards: List<EndCard>?,
) {

    /**
     * The Linear creative. Tracking events: pause, resume, skip, close/closeLinear, mute, unmute;
     * start is put in [progressTrackers] at 0 and progress at its offset ("HH:MM:SS[.mmm]",
     * "MM:SS" or "SS", cut to whole seconds; percent offsets are ignored).
     */
    class Detail internal constructor(
        val videoUrl: String,
        val clickUrl: String,
        val clickTrackers: List<String>,
        val pausedTrackers: List<String>,
        val resumedTrackers: List<String>,
        val skipTrackers: List<String>,
        val closeTrackers: List<String>,
        val volumeOnTrackers: List<String>,
        val volumeOffTrackers: List<String>,
        /** Trackers by position in whole seconds; callers remove an entry once it is sent. */
        val progressTrackers: MutableMap<Int, List<String>>,
    ) {
        /** Companion banners shown with the video, or null when there is none. */
        var items: List<Item>? = null
            internal set
    }

    /** A companion banner (`Companion`). */
    class Item internal constructor(
        val imageUrl: String,
        /** First `Tracking event="creativeView"` of the companion. */
        val impressionUrl: String?,
        val clickUrl: String,
        val clickTrackers: List<String>,
    )

    /**
     * An end card (`NonLinear`). Its impression trackers are the `creativeView` trackers inside
     * the `NonLinear` plus those of the enclosing `NonLinearAds/TrackingEvents`.
     */
    class EndCard internal constructor(
        val imageUrl: String,
        val impressionTrackers: List<String>,
        val clickTrackers: List<String>,
        val clickUrl: String,
    )

    companion object {
        /**
         * Parses [xml] on a background thread and calls [callback] on that thread with the bean,
         * or null when the XML is malformed or holds no inline ad.
         */
        fun parseFromXmlAsync(xml: String, callback: (VastBean?) -> Unit) {
            TaskExecutor.execute { callback(parse(xml)) }
        }

        private fun parse(xml: String): VastBean? = try {
            val p = Xml.newPullParser()
            p.setInput(StringReader(xml))
            var bean: VastBean? = null
            if (p.nextStart() && p.name == "VAST") {
                p.children { ad ->
                    if (ad == "Ad" && bean == null) p.children {
                        if (it == "InLine" && bean == null) bean = readInLine(p)
                    }
                }
                // Reach the end so that trailing garbage counts as malformed too.
                while (p.next() != XmlPullParser.END_DOCUMENT) Unit
            }
            bean
        } catch (e: Exception) {
            LogUtil.w("vast parse failed: $e")
            null
        }

        private fun readInLine(p: XmlPullParser): VastBean {
            val impressions = ArrayList<String>()
            val items = ArrayList<Item>()
            val endCards = ArrayList<EndCard>()
            var detail: Detail? = null
            p.children { name ->
                when (name) {
                    "Impression" -> impressions.addText(p)
                    "Creatives" -> p.children { creative ->
                        if (creative == "Creative") p.children {
                            when (it) {
                                "Linear" -> if (detail == null) detail = readLinear(p)
                                "CompanionAds" -> p.children { c ->
                                    if (c == "Companion") readCompanion(p)?.let(items::add)
                                }
                                "NonLinearAds" -> endCards += readNonLinearAds(p)
                            }
                        }
                    }
                }
            }
            detail?.items = items.ifEmpty { null }
            return VastBean(impressions, detail, endCards.ifEmpty { null })
        }

        private fun readLinear(p: XmlPullParser): Detail {
            var videoUrl = ""
            var clickUrl = ""
            val clicks = ArrayList<String>()
            val events = HashMap<String, MutableList<String>>()
            val progress = HashMap<Int, List<String>>()
            p.children { name ->
                when (name) {
                    "TrackingEvents" -> p.readTracking { event, offset, url ->
                        when (event) {
                            "start" -> progress[0] = progress[0].orEmpty() + url
                            "progress" -> offset?.let(::toSeconds)?.let { progress[it] = progress[it].orEmpty() + url }
                            else -> events.getOrPut(event) { ArrayList() } += url
                        }
                    }
                    "VideoClicks" -> p.children {
                        when (it) {
                            "ClickThrough" -> clickUrl = p.readText()
                            "ClickTracking" -> clicks.addText(p)
                        }
                    }
                    "MediaFiles" -> p.children {
                        if (it == "MediaFile") p.readText().let { url -> if (videoUrl.isEmpty()) videoUrl = url }
                    }
                }
            }
            fun of(vararg names: String) = names.flatMap { events[it].orEmpty() }
            return Detail(
                videoUrl, clickUrl, clicks, of("pause"), of("resume"), of("skip"),
                of("close", "closeLinear"), of("unmute"), of("mute"), progress,
            )
        }

        private fun readCompanion(p: XmlPullParser): Item? {
            var image = ""
            var impression: String? = null
            var clickUrl = ""
            val clicks = ArrayList<String>()
            p.children { name ->
                when (name) {
                    "StaticResource" -> image = p.readText()
                    "TrackingEvents" -> p.readTracking { event, _, url ->
                        if (event == "creativeView" && impression == null) impression = url
                    }
                    "CompanionClickThrough" -> clickUrl = p.readText()
                    "CompanionClickTracking" -> clicks.addText(p)
                }
            }
            return if (image.isEmpty()) null else Item(image, impression, clickUrl, clicks)
        }

        private fun readNonLinearAds(p: XmlPullParser): List<EndCard> {
            val cards = ArrayList<EndCard>()
            val shared = ArrayList<String>()
            p.children { name ->
                when (name) {
                    "NonLinear" -> readNonLinear(p)?.let(cards::add)
                    "TrackingEvents" -> p.readTracking { event, _, url -> if (event == "creativeView") shared += url }
                }
            }
            return cards.map { EndCard(it.imageUrl, it.impressionTrackers + shared, it.clickTrackers, it.clickUrl) }
        }

        private fun readNonLinear(p: XmlPullParser): EndCard? {
            var image = ""
            var clickUrl = ""
            val views = ArrayList<String>()
            val clicks = ArrayList<String>()
            p.children { name ->
                when (name) {
                    "StaticResource" -> image = p.readText()
                    "TrackingEvents" -> p.readTracking { event, _, url -> if (event == "creativeView") views += url }
                    "NonLinearClickThrough" -> clickUrl = p.readText()
                    "NonLinearClickTracking" -> clicks.addText(p)
                }
            }
            return if (image.isEmpty()) null else EndCard(image, views, clicks, clickUrl)
        }

        /** "HH:MM:SS[.mmm]", "MM:SS" or "SS" to whole seconds, or null. */
        private fun toSeconds(offset: String): Int? {
            val parts = offset.trim().split(':')
            if (parts.size > 3) return null
            var seconds = 0.0
            for (part in parts) seconds = seconds * 60 + (part.toDoubleOrNull()?.takeIf { it >= 0 } ?: return null)
            return seconds.toInt()
        }

        /** Moves to the first start tag; false when the document has none. */
        private fun XmlPullParser.nextStart(): Boolean {
            while (true) {
                when (next()) {
                    XmlPullParser.START_TAG -> return true
                    XmlPullParser.END_DOCUMENT -> return false
                }
            }
        }

        /**
         * Calls [block] with the name of each child element of the current one. A child that
         * [block] leaves unread is skipped; the parser ends on the current element's end tag.
         */
        private fun XmlPullParser.children(block: (String) -> Unit) {
            val d = depth
            while (true) {
                when (next()) {
                    XmlPullParser.START_TAG -> {
                        block(name)
                        if (eventType == XmlPullParser.START_TAG) readText()
                    }
                    XmlPullParser.END_TAG -> if (depth == d) return
                    XmlPullParser.END_DOCUMENT -> throw XmlPullParserException("unexpected end of document")
                }
            }
        }

        /** The trimmed text of the current element (CDATA included); ends on its end tag. */
        private fun XmlPullParser.readText(): String {
            val d = depth
            val text = StringBuilder()
            while (true) {
                when (next()) {
                    XmlPullParser.TEXT -> if (depth == d) text.append(getText())
                    XmlPullParser.END_TAG -> if (depth == d) return text.toString().trim()
                    XmlPullParser.END_DOCUMENT -> throw XmlPullParserException("unexpected end of document")
                }
            }
        }

        /** Reads a `TrackingEvents` element, calling [onTracking] for each non-blank `Tracking`. */
        private fun XmlPullParser.readTracking(onTracking: (event: String, offset: String?, url: String) -> Unit) {
            children { name ->
                if (name == "Tracking") {
                    val event = getAttributeValue(null, "event")?.trim().orEmpty()
                    val offset = getAttributeValue(null, "offset")
                    val url = readText()
                    if (url.isNotEmpty()) onTracking(event, offset, url)
                }
            }
        }

        private fun MutableList<String>.addText(p: XmlPullParser) {
            p.readText().let { if (it.isNotEmpty()) add(it) }
        }
    }
}
