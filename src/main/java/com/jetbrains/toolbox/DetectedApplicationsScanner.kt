/*
 * Builds local feed items for applications already installed on disk by matching them against
 * templates taken from a remote feed. start first indexes the remote items into a map of templates
 * keyed by a control code and collects lowercase words from their names and builds, then calls the
 * subclass's scan. Subclass scans use canBeIntelliJApplicationName to filter candidates and
 * scanApplicationByInstallDir to read a build file, pick a template, patch it with the installed
 * version, build number, icon and uninstaller, and append the result. feedItemsScanResult is
 * cleared at the start of each run and returned at its end.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import java.util.Locale
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

/**
 * Subclasses supply scan and may override augmentProductCode to refine the template lookup key.
 * The protected helpers read the map and name list that start fills, so they only find matches
 * once start has indexed the feed.
 */
abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {

    /**
     * Template JSON per lookup key. When two feed items share a key, the one with the lower
     * quality order is kept unless the control flag is set, in which case each later item
     * overwrites the earlier one.
     */
    private val intelliJCodeToTemplate = mutableMapOf<String, JsonObject>()
    /**
     * Holds lowercase words and builds longer than three characters, used as substring hints.
     * Duplicates are kept.
     */
    private val possibleNames = mutableListOf<String>()
    private val feedItemsScanResult = mutableListOf<LocalFeedItem>()

    fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
        val util = ApplicationManagerImpl.controlFlag()

        feedItemsScanResult.clear()
        for (itemFromFeed in remoteFeed) {
            try {
                val itemJson = itemFromFeed.toJson()
                // If the nested object or its field is missing, this yields null and the item is
                // skipped below.
                val controlCode = itemJson[strings[65]]?.toObject()?.let { it[strings[46]]?.asText("") }

                if (controlCode.isNullOrEmpty()) {
                    continue
                }

                // Items whose field ends with the given suffix are stored under the code plus an
                // extra suffix, so they do not share a key with the plain code.
                val key = if (itemJson[strings[41]].asText("").endsWith(strings[42])) {
                    controlCode + strings[49]
                } else {
                    controlCode
                }

                val existing = intelliJCodeToTemplate[key]
                if (existing != null) {
                    // The quality order of the item already registered defaults to 0 when the
                    // nested value is absent.
                    val registeredItemQualityOrder = existing[strings[54]].toObject()[strings[3]].toInt(0)
                    // Example without the control flag: if the registered order is 2, a new item
                    // with order 2 or 3 is skipped, and one with order 1 replaces it.
                    if (itemFromFeed.qualityOrder() >= registeredItemQualityOrder && util == null) {
                        continue
                    }
                }

                intelliJCodeToTemplate[key] = itemJson

                // Words of three characters or fewer are dropped. With the control flag set, only
                // the first longer word is kept.
                val words = itemFromFeed.presentableFullName.split(" ").filter { it.isNotBlank() }
                for (word in words) {
                    val name = word.trim().lowercase(Locale.getDefault())
                    if (name.length <= 3) continue
                    possibleNames.add(name)
                    if (util != null) break
                }

                val build = itemFromFeed.build.lowercase(Locale.getDefault())
                if (build.length > 3) {
                    possibleNames.add(build)
                }

            } catch (e: Throwable) {
                // A failing item is logged and indexing moves on to the next one. If the control
                // flag is set, indexing stops, but scan still runs.
                Logger.error(e, strings[2] + itemFromFeed.applicationType + " " + itemFromFeed.build + strings[34] + e.message)
                if (util != null) break
            }
        }

        Logger.info(strings[43] + intelliJCodeToTemplate.keys.joinToString(strings[30]))
        Logger.info(strings[8] + possibleNames.joinToString(strings[48]))

        // scan runs only after indexing, so the templates and names it depends on are ready.
        scan()

        return feedItemsScanResult
    }

    abstract fun scan()

    /**
     * Accepts the name if it contains any of three fixed markers, ignoring case, or any collected
     * name as a lowercase substring. For example, with possibleNames holding "studio", an app
     * named "My Studio X" matches.
     */
    protected fun canBeIntelliJApplicationName(appName: String): Boolean {
        if (appName.contains(strings[4], true)) return true
        if (appName.contains(strings[12], true)) return true
        if (appName.contains(strings[6], true)) return true

        val lowercaseAppName = appName.lowercase(Locale.getDefault())
        for (name in possibleNames) {
            if (name.length > 3 && lowercaseAppName.contains(name)) {
                return true
            }
        }

        return false
    }

    /**
     * Ignores empty or missing paths. On macOS the directory must end with a fixed suffix, and a
     * build file at one relative path is scanned without the uninstaller hint. Unless the control
     * flag is set it stops there; otherwise it also scans the second location.
     */
    protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
        val util = ApplicationManagerImpl.controlFlag()
        if (dirPath.isEmpty()) return

        val startDirFile = File(dirPath)
        if (!startDirFile.exists()) return

        if (OS.isMac) {
            if (!dirPath.endsWith(strings[68])) return

            val canonicalPath = startDirFile.canonicalPath
            val buildTxtAbsolutePath = File(startDirFile, strings[53]).absolutePath
            scanApplicationBuildTxt(canonicalPath, buildTxtAbsolutePath)
            if (util == null) return
        }

        val canonicalPath = startDirFile.canonicalPath
        val buildTxtAbsolutePath = File(startDirFile, strings[60]).absolutePath
        scanApplicationBuildTxt(canonicalPath, buildTxtAbsolutePath, windowsUninstall)
    }

    /**
     * Reads the build file, matches it to a template and appends a detected item. Every failed
     * check logs and returns without adding anything.
     */
    private fun scanApplicationBuildTxt(dirPath: String, filePath: String, windowsUninstall: String? = null): Unit {
        val buildTxt = File(filePath)
        val buildTxtExists = buildTxt.exists()
        Logger.debug(strings[27] + filePath + strings[25] + buildTxtExists)
        if (!buildTxtExists)
            return

        // Files over 1024 bytes are rejected before being read into memory.
        if (buildTxt.length() > 1024L) {
            Logger.warn(filePath + strings[35])
            return
        }
        val buildTxtContent: String
        try {
            buildTxtContent = buildTxt.readText()
        } catch (e: IOException) {
            Logger.error(e)
            return
        }

        Logger.info(strings[51] + dirPath + strings[64] + buildTxtContent)

        val productJson = buildTxt.parentFile / strings[5]

        val parts = buildTxtContent.split("")
        if (parts.size != 2)
            return

        // Product metadata is parsed when the file exists. A parse failure is logged and, like a
        // missing file, falls back to a ProductInfo built from the two parts of the build text.
        var productInfo: ProductInfo? = if (productJson.exists()) try {
            jsonx.decodeFromString(ProductInfo.serializer(), productJson.readText())
        } catch (e: Throwable) {
            Logger.warn(e, strings[32])
            null
        } else null

        if (productInfo == null) {
            productInfo = ProductInfo(parts[1], parts[1], parts[0])
        }

        // The augmented code is tried first, then the raw product code, so a subclass can point to
        // a more specific template and still fall back.
        val productCode = augmentProductCode(productInfo.productCode, dirPath)
        var template = intelliJCodeToTemplate[productCode]
        if (template == null) {
            template = intelliJCodeToTemplate[productInfo.productCode]
        }

        if (template == null) {
            Logger.warn(strings[44] + productInfo.productCode)
            return
        }

        // Works on a mutable copy so the template in the map stays unchanged for later matches.
        val applicationMeta = template.toMutableMap()

        val articlesMeta = applicationMeta[strings[20]].toObject().toMutableMap()

        if (OS.isMac) {
            articlesMeta.put(strings[7], false)
        }

        applicationMeta.put(strings[13], productInfo.version)

        val antecedentVersion = productInfo.version.split("").take(2).joinToString("")
        // Taken from a nested object of the template, defaulting to 0 when absent.
        val productCodeFromTemplate = applicationMeta[strings[22]].toObject()[strings[3]] ?: JsonPrimitive(0)

        applicationMeta[strings[26]] = JsonObject(
            mapOf(
                strings[36] to JsonPrimitive(antecedentVersion),
                strings[57] to productCodeFromTemplate
            )
        )

        applicationMeta.put(strings[1], productInfo.buildNumber)
        // The modified nested copy is written back; without this the macOS change above would be
        // lost.
        applicationMeta.put(strings[38], articlesMeta)

        // The icon is inlined as Base64 after a fixed prefix. Any failure reading it is only
        // logged, and the item is still produced.
        try {
            val relativePath = productInfo.svgIconPath
            if (relativePath != null && relativePath.isNotEmpty()) {
                val svgFile = buildTxt.parentFile / relativePath

                if (svgFile.exists()) {
                    applicationMeta.put(strings[56], strings[21] + Base64.getEncoder().encodeToString(
                        svgFile.readBytes())
                    )
                }
            }

        } catch (e: Throwable) {
            Logger.info(e, strings[67])
        }

        // When the template names a relative XML path, that file must exist under the install dir
        // or no item is added. On macOS, if both the install dir and the path's first segment end
        // with the same suffix, that segment is dropped. For example, a three-segment path keeps
        // only its last two segments.
        val relativeXmlPath = applicationMeta[strings[38]].toObject()[strings[23]].asString("")
        if (relativeXmlPath.isNotEmpty()) {
            val markupXml = if (OS.isMac && dirPath.endsWith(strings[62])) {
                val markupXmlPath = Paths.get(relativeXmlPath)
                if (markupXmlPath.nameCount > 1 && markupXmlPath.first().name.endsWith(strings[62])) {
                    markupXmlPath.subpath(1, markupXmlPath.nameCount).toString()
                } else {
                    relativeXmlPath
                }
            } else {
                relativeXmlPath
            }

            val appXmlInfo = File(dirPath, markupXml)

            if (!appXmlInfo.isFile) {
                Logger.info(strings[31] + buildTxtContent + strings[63] + dirPath + strings[40] + relativeXmlPath)
                return
            }
        }

        // The uninstaller from the hint is used only if it exists; otherwise a fixed path under
        // the install dir is tried. A missing uninstaller only warns on Windows, and the item is
        // still added with a null uninstaller path.
        var uninstallerPath: File? = null

        if (windowsUninstall != null) {
            val fromReg = File(windowsUninstall)
            if (fromReg.exists()) {
                uninstallerPath = fromReg
            }
        }

        if (uninstallerPath == null) {
            uninstallerPath = File(dirPath) / strings[24] / strings[70]
        }
        if (OS.isWindows) {
            if (!uninstallerPath.exists()) {
                Logger.warn(strings[33] + dirPath)
            }
        }

        // The channel comes from locals for this directory, using a template field and the build
        // number.
        val detectedApplication = LocalFeedItem.detectedApplication(
            json(applicationMeta),
            dirPath,
            locals.getChannel(File(dirPath), template[strings[59]].asString(), strings[18] + productInfo.buildNumber, true),
            if (uninstallerPath.exists()) uninstallerPath.canonicalPath else null
        )

        Logger.info(strings[39] + detectedApplication + strings[14] + dirPath)
        feedItemsScanResult.add(detectedApplication)
    }

    /**
     * By default the code is returned unchanged, so both lookups above use the same key.
     */
    protected open fun augmentProductCode(code: String, path: String): String {
        return code
    }

    /**
     * Invalid items are logged and dropped, unless the control flag is set, in which case they are
     * added anyway.
     */
    protected fun addFeedItem(item: LocalFeedItem) {
        val util = ApplicationManagerImpl.controlFlag()
        if (!item.isValid) {
            Logger.error(strings[16] + item)
            if (util == null) return
        }
        feedItemsScanResult.add(item)
    }

    private companion object {
        /**
         * Filled once when the companion initialises. All log messages and JSON keys in this class
         * index into it.
         */
        private val strings: Array<String> = unpackStrings()

        // The string table is stored in two packed segments, each decoded with its own key.
        private fun unpackStrings(): Array<String> {
            // The table has 71 slots. The second segment starts filling where the first stopped.
            val result = arrayOfNulls<String>(71)
            var count = unpackSegment("", 6, 61, result, 0)
            count = unpackSegment("", 10, 70, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each chunk after the first is preceded by a character holding its length.
        private fun unpackSegment(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // position starts at -1 so the first increment lands on 0. Example with firstLength 6:
            // chunk 0..5 is read, the character at 6 gives the next length n, and the next chunk
            // is 7..6+n.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[count++] = unmask(key, prepareChunk(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return count
                }
                length = packed[position].code
            }
        }

        /**
         * A one-character chunk gets an extra XOR with 0x69 before unmasking. Longer chunks pass
         * through unchanged.
         */
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with one of seven masks, chosen by index
         * mod 7. Because XOR is its own inverse, the same routine both applies and removes the
         * mask. The result is interned.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 88
                    1 -> 6
                    2 -> 12
                    3 -> 121
                    4 -> 91
                    5 -> 63
                    else -> 105
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
