/*
 * Reads an application bundle's Info.plist XML to find the icon and bundle location, rewrites a
 * set of key/value entries in it, and resolves the executable the bundle declares. Each public
 * function first calls openInfoPlist, which parses the file and checks its root tag. It then calls
 * findKeys to map key text to key elements. A value is read from the first sibling element with
 * the value tag, starting at the key. patchPlist changes the parsed Document in place and writes
 * it back to the same path it was read from. Every literal name and message comes from string
 * tables that decodeStringTable builds when each companion object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads and patches the Info.plist file of an application bundle.
 */
class PlistHelper
{
    /**
     * Data read from a bundle's Info.plist.
     * @param targetLocation absolute path of the bundle
     * @param iconFilePath absolute path of the icon used for the bundle
     */
    data class PListParsed(val targetLocation: String, val iconFilePath: String) {
        override fun toString(): String {
            return stringTable[1]+targetLocation+stringTable[5]+iconFilePath
        }

        private companion object {
            /**
             * Six entries decoded for this class alone; only indices 1 and 5 are read, by
             * toString.
             */
            private val stringTable = decodeStringTable(
                6, 0x1e, intArrayOf(7, 96, 70, 1, 91, 52, 30),
                "", 14, 27,
                "", 12, 82
            )
        }
    }

    /**
     * Values written into an Info.plist by [patchPlist].
     */
    data class PListUpdate(
        val bundleName: String,
        val bundleIdentifier: String,
        val version: String,
        val targetLocation: String,
        val iconFilePath: String
    ) {
        override fun toString(): String {
            return stringTable[0]+bundleName+stringTable[1]+bundleIdentifier+stringTable[12]+version+stringTable[8]+targetLocation+stringTable[3]+iconFilePath
        }

        private companion object {
            /**
             * Fifteen entries; toString reads indices 0, 1, 3, 8 and 12.
             */
            private val stringTable = decodeStringTable(
                15, 0x33, intArrayOf(115, 43, 61, 40, 66, 89, 51),
                "", 23, 57,
                "", 16, 118
            )
        }
    }

    companion object {
        /**
         * Shared table of 47 entries used by every companion function for XML names, plist keys
         * and log text.
         */
        private val stringTable = decodeStringTable(
            47, 0x6a, intArrayOf(17, 107, 49, 94, 76, 40, 106),
            "", 12, 89,
            "", 17, 53
        )

        /**
         * Parses the Info.plist file of the bundle at [path] for the required data
         */
        fun readPlist(path: File): PListParsed {
            // Default icon path under the application directory; it is kept unless an icon entry
            // passes both checks below.
            var iconPath = (StandardPaths.applicationDir / stringTable[15]).absolutePath

            val bundleInfo = openInfoPlist(path)
            // Only one key is searched for, so the loop sees at most one entry; if the key occurs
            // several times, findKeys keeps the last one.
            val parsedKeys = findKeys(bundleInfo, setOf(stringTable[36]))

            for (key in parsedKeys.keys) {
                when (key) {
                    stringTable[36] ->
                    {
                        // The !! holds because the key was taken from parsedKeys itself; the value
                        // is the first element with the value tag at or after the key.
                        val value = parsedKeys[key]!!.nextSiblingElement(stringTable[31])
                        val valueStr = value?.textContent

                        // Skip values with an unexpected suffix
                        if (valueStr?.endsWith(stringTable[10]) != true) {
                            Logger.debug("${stringTable[7]}$valueStr")
                            continue
                        }

                        // Confirm is file
                        val iconFile = path / "${stringTable[23]}$valueStr"
                        if (!iconFile.isFile) {
                            Logger.debug("${stringTable[5]}$iconFile")
                            continue
                        }

                        Logger.debug("${stringTable[22]}$iconFile")
                        iconPath = iconFile.absolutePath
                    }
                }
            }

            val bundlePathStr = path.absolutePath
            val iconPathStr = iconPath

            // The bundle path is always absolute; the icon path is either the checked icon or the
            // default.
            return PlistHelper.PListParsed(
                bundlePathStr,
                iconPathStr
            )
        }

        /**
         * Reads and patches the Info.plist file of the bundle at [path] with the provided [parsed] values
         */
        fun patchPlist(path: File, parsed: PListUpdate) {
            // Drop the entries for these keys together with their values
            val bundleInfo = openInfoPlist(path)
            // Key/value pairs for these seven keys are removed before the new entries are
            // appended.
            val keysToRemove = setOf(
                stringTable[11],
                stringTable[28],
                stringTable[39],
                stringTable[40],
                stringTable[33],
                stringTable[27],
                stringTable[16]
            )
            // findKeys keeps one element per key text, so a key that appears twice has only its
            // last pair removed.
            val foundKeys = findKeys(bundleInfo, keysToRemove)
            for (key in foundKeys.values) {
                val parent = key.parentNode
                // The value is removed first, because the sibling search starts from the key and
                // needs the key still in the tree.
                parent.removeChild(key.nextSiblingElement(stringTable[31]))
                parent.removeChild(key)
            }

            // Append the new entries, creating the container element if the root has none
            val container = bundleInfo.documentElement
                .lastChildElement(stringTable[25]) ?: bundleInfo.documentElement
                .appendChild(bundleInfo.createElement(stringTable[25])) as Element

            // Each call appends a key element and then a value element to the container, which is
            // the last direct child of the root with the container tag or a newly appended one.
            // This preserves the key-then-value order that nextSiblingElement relies on when
            // reading.
            fun setValueForKey(key: String, value: String) {
                (container.appendChild(bundleInfo.createElement(stringTable[1])) as Element).appendChild(bundleInfo.createTextNode(key))
                (container.appendChild(bundleInfo.createElement(stringTable[31])) as Element).appendChild(bundleInfo.createTextNode(value))
            }

            // Seven pairs are appended in this order; the identifier gets a table prefix, and the
            // same version string is stored under three keys.
            setValueForKey(stringTable[0], parsed.bundleName)
            setValueForKey(stringTable[12], stringTable[3] + parsed.bundleIdentifier)
            setValueForKey(stringTable[26], parsed.version)
            setValueForKey(stringTable[43], parsed.version)
            setValueForKey(stringTable[13], parsed.version)
            setValueForKey(stringTable[36], parsed.iconFilePath)
            setValueForKey(stringTable[37], parsed.targetLocation)

            // Write new file
            bundleInfo.writeToFile(path.infoPlistPath)
        }

        // region XML handling

        private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            val out = mutableMapOf<String, Element>()
            // getElementsByTagName returns all descendants, so a key inside nested containers is
            // visited more than once, and the map keeps whichever element was assigned last.
            val containers = doc.documentElement.getElementsByTagName(stringTable[18])
            for (i in 0 until containers.length) {
                val containerNode = containers.item(i)
                if (containerNode !is Element) {
                    continue
                }

                val keyNodes = containerNode.getElementsByTagName(stringTable[44])
                for (j in 0 until keyNodes.length) {
                    val keyElement = keyNodes.item(j)
                    if (keyElement !is Element) {
                        continue
                    }

                    val elementContent = keyElement.textContent

                    // Matching is on exact text content, including whitespace; unknown keys are
                    // ignored, so the map can be empty.
                    if (keysToFind.contains(elementContent)) {
                        out[elementContent] = keyElement
                    }
                }
            }
            return out
        }

        private fun openInfoPlist(bundlePath: File): Document {
            val plistPath = bundlePath.infoPlistPath
            val ctx = "${stringTable[19]}$plistPath"
            val result = try {
                // Any failure while building or parsing, such as a missing file or malformed XML,
                // is passed to errorResult with its message and its cause.
                getDocBuilder().parse(plistPath)
            } catch (e: Throwable) {
                errorResult("$ctx${stringTable[20]}${e.message}",e)
            }

            val rootTag = result.documentElement.tagName
            // A document whose root element is not the expected tag is reported, together with the
            // tag that was found.
            if (rootTag != stringTable[41]) {
                errorResult("${stringTable[24]}$rootTag")
            }

            return result
        }

        private fun getDocBuilder(): DocumentBuilder {
            val docFactory = DocumentBuilderFactory.newInstance()
            docFactory.isNamespaceAware = true

            // Features must be set on the factory before newDocumentBuilder is called; this one,
            // named by the table, is switched off.
            docFactory.setFeature(stringTable[14], false)

            // Keep external entities out of the parsed document
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)

            return docFactory.newDocumentBuilder()
        }

        /**
         * The plist's fixed relative path inside a bundle, used for both reading and writing.
         */
        private val File.infoPlistPath: File
            get() = this / stringTable[46]

        // endregion

        /**
         * Resolves the executable declared by the bundle in [appDirectory];
         * returns null if none is declared, or it is missing or not executable.
         */
        fun resolveExecutablePath(appDirectory: File): File? {

            val bundleInfoFile = openInfoPlist(appDirectory)
            val parsed = findKeys(bundleInfoFile, setOf(stringTable[17]))
            // If this lookup finds no entry, resolution ends with null.
            val exeValue = parsed[stringTable[6]] ?: return null
            val value = exeValue.nextSiblingElement(stringTable[38])?.textContent

            if (value.isNullOrEmpty())
            {
                return null
            }

            // The declared value is joined to a table prefix under the bundle; the result must
            // exist and be executable by this process, otherwise null is returned.
            val result = appDirectory / "${stringTable[35]}$value"
            Logger.debug("${stringTable[29]}${result.absolutePath}")

            if (!result.exists()) {
                return null
            }

            if (!result.canExecute()) {
                return null
            }

            return result
        }

        // region parsing helpers

        /** Returns the first element named [name], starting with this element and going over its following siblings. */
        private fun Element.nextSiblingElement(name: String): Element? {
            // Starts at the receiver itself, so a receiver with the tag is returned; text and
            // comment nodes between siblings are passed over.
            var sibling: Node? = this

            while (sibling != null) {
                if ((sibling as? Element)?.tagName == name) {
                    return sibling
                }

                sibling = sibling.nextSibling
            }

            return null
        }

        private fun Element.lastChildElement(name: String): Element? {
            // Walks children from the end, so the last matching direct child is returned; deeper
            // descendants are never checked.
            for (idx in childNodes.length - 1 downTo 0) {
                val child = childNodes.item(idx) as? Element ?: continue
                if (child.tagName == name) {
                    return child
                }
            }

            return null
        }

        // endregion
    }
}

/**
 * Builds a string table from two blobs of length-prefixed, XOR-masked strings.
 */
private fun decodeStringTable(
    size: Int,
    shortMask: Int,
    mixKeys: IntArray,
    firstBlob: String,
    firstLength: Int,
    firstKey: Int,
    secondBlob: String,
    secondLength: Int,
    secondKey: Int
): Array<String> {
    val table = arrayOfNulls<String>(size)
    // The second blob continues at the index where the first stopped, so table indices run across
    // both blobs.
    val next = decodeBlob(table, 0, firstBlob, firstLength, firstKey, shortMask, mixKeys)
    decodeBlob(table, next, secondBlob, secondLength, secondKey, shortMask, mixKeys)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * Decodes the strings of [blob] into [out] from index [start]; returns the next free index.
 * Each string after the first is preceded by a char holding its length.
 */
private fun decodeBlob(
    out: Array<String?>,
    start: Int,
    blob: String,
    firstLength: Int,
    key: Int,
    shortMask: Int,
    mixKeys: IntArray
): Int {
    var index = start
    var pos = 0
    var length = firstLength
    // The first string's length comes from the caller, and each later length comes from its prefix
    // char; the loop ends once the blob is consumed.
    while (true) {
        val chars = blob.substring(pos, pos + length).toCharArray()
        if (chars.size < 2) {
            // A one-char string gets an extra XOR with shortMask before the per-position mask is
            // applied.
            chars[0] = (chars[0].code xor shortMask).toChar()
        }
        for (j in chars.indices) {
            // Position j uses key xor mixKeys[j % 7], so in a nine-char string positions 7 and 8
            // reuse mixKeys[0] and mixKeys[1].
            chars[j] = (chars[j].code xor (key xor mixKeys[j % 7])).toChar()
        }
        // Interned so that equal decoded strings share one instance; comparisons in this file
        // still use equals.
        out[index++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) {
            return index
        }
        // The char after each string holds the next string's length, and pos then moves past it.
        length = blob[pos].code
        pos++
    }
}
