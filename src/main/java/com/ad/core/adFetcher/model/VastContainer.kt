/*
 * Parses VAST XML in two passes. parse builds a small tree of Nodes from an XmlPullParser, keeping
 * a stack of open elements, and toAd, fill and toCreative then walk that tree into the VastModel
 * classes. build returns null when no XML was set, when parsing throws, or when the root is not
 * VAST. Empty lists of ads or errors become null. Inline ads and wrappers share fill, so both get
 * impressions, errors, creatives and verifications read the same way.
 */
package com.ad.core.adFetcher.model

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** A parsed VAST (2 to 4) document: its ads and its top-level Error URLs. */
class VastContainer private constructor(val ads: List<Ad>?, val errorList: List<String>?) {

    class Builder {
        private var xml: String? = null

        fun vastXMLContentString(xml: String) = apply { this.xml = xml }

        /** The parsed document, or null for XML that is not VAST. */
        fun build(): VastContainer? {
            // Any exception from the parser, such as one for malformed XML, is treated like a
            // document that is not VAST.
            val root = try {
                xml?.let { parse(it) }
            } catch (e: Exception) {
                null
            }
            if (root == null || root.name != "VAST") return null
            // Only Ad and Error elements directly under VAST count here, in document order; an
            // Ad's own Error elements are read by fill.
            val ads = root.all("Ad").map { it.toAd() }
            val errors = root.all("Error").map { it.text }
            // A VAST document with no Ad yields ads == null, not an empty list.
            return VastContainer(ads.ifEmpty { null }, errors.ifEmpty { null })
        }
    }

    /** An element of the document, with its attributes, text and children. */
    private class Node(val name: String, val attributes: Map<String, String>) {
        val children = mutableListOf<Node>()
        /**
         * Collects every TEXT event inside the element, including text split around child
         * elements; it is trimmed at the end tag, so " 00:00:05 " becomes "00:00:05".
         */
        var text = ""

        fun all(name: String) = children.filter { it.name == name }
        fun first(name: String) = children.firstOrNull { it.name == name }
        /**
         * Each step takes all matching children of every node reached so far: path("Creatives",
         * "Creative") returns every Creative under every Creatives child.
         */
        fun path(vararg names: String): List<Node> =
            names.fold(listOf(this)) { nodes, name -> nodes.flatMap { it.all(name) } }
        /**
         * Depth-first, at every depth below this node, and never the node itself.
         */
        fun descendants(name: String): List<Node> =
            children.flatMap { (if (it.name == name) listOf(it) else emptyList()) + it.descendants(name) }
    }

    private companion object {

        fun parse(xml: String): Node? {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            val stack = ArrayDeque<Node>()
            var root: Node? = null
            // Text outside the root finds an empty stack and is ignored.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        val node = Node(parser.name, (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) })
                        // The first start tag seen with an empty stack becomes the root.
                        stack.lastOrNull()?.children?.add(node) ?: run { root = node }
                        stack.addLast(node)
                    }
                    XmlPullParser.TEXT -> stack.lastOrNull()?.let { it.text += parser.text }
                    XmlPullParser.END_TAG -> stack.removeLast().let { it.text = it.text.trim() }
                }
            }
            // The root is returned only when every element opened was also closed.
            return root.takeIf { stack.isEmpty() }
        }

        fun Node.toAd(): Ad {
            val ad = Ad(id = attributes["id"])
            // An Ad holding both InLine and Wrapper gets both; Ad.content then prefers the inline
            // one.
            first("InLine")?.let { node ->
                ad.inLine = InLine(adServingId = node.first("AdServingId")?.text).also { node.fill(it) }
            }
            first("Wrapper")?.let { node ->
                ad.wrapper = Wrapper(
                    vastAdTagUri = node.first("VASTAdTagURI")?.text,
                    followAdditionalWrappers = node.attributes["followAdditionalWrappers"]?.let { it.trim() != "false" && it.trim() != "0" },
                    blockedAdCategories = node.all("BlockedAdCategories").map { BlockedAdCategory(it.text) }.toMutableList()
                ).also { node.fill(it) }
            }
            return ad
        }

        fun Node.fill(content: AdContent) {
            content.impressions = all("Impression").map { Impression(it.text) }.toMutableList()
            content.errors = all("Error").map { it.text }.toMutableList()
            content.creatives = path("Creatives", "Creative").map { it.toCreative() }.toMutableList()
            // VAST 4 holds them in AdVerifications, VAST 3 in an Extension
            content.adVerifications = descendants("Verification").map { verification ->
                val script = verification.first("JavaScriptResource")
                // Verification elements are taken at any depth, so one listed both in
                // AdVerifications and in an Extension appears twice. Without a JavaScriptResource,
                // the script and apiFramework are null.
                Verification(verification.attributes["vendor"], script?.text, script?.attributes?.get("apiFramework"),
                    verification.first("VerificationParameters")?.text)
            }.toMutableList()
        }

        /**
         * Only the first Linear and the first CompanionAds of a Creative are read. Tracking takes
         * its event and offset from attributes and its URL from the text, and MediaFile takes its
         * type from an attribute and its URL from the text.
         */
        fun Node.toCreative() = Creative(
            linear = first("Linear")?.let { linear ->
                Linear(
                    duration = linear.first("Duration")?.text,
                    skipoffset = linear.attributes["skipoffset"],
                    trackingEvents = linear.path("TrackingEvents", "Tracking").map { Tracking(it.attributes["event"], it.attributes["offset"], it.text) }.toMutableList(),
                    mediaFiles = linear.path("MediaFiles", "MediaFile").map { MediaFile(it.attributes["type"], it.text) }.toMutableList()
                )
            },
            companionAds = first("CompanionAds")?.let { companions ->
                CompanionAds(companions.all("Companion").map { Companion(it.first("HTMLResource")?.text) }.toMutableList())
            }
        )
    }
}
