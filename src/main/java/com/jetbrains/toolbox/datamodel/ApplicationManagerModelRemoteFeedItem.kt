/*
 * Holds one application entry from a remote feed as a UI-facing model. The companion's
 * `fromFeedItem` builds it from a `RemoteFeedItem`, localizing some text fields and converting
 * nested types. `supportedLanguages` parses the product overview's HTML using markers from two
 * string tables that the companion builds once when it loads. The locale-dependent prefix is
 * chosen on each read, but the lazy property keeps the first result it computes.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.l10nMaybe
import java.time.Instant

/**
 * Only `applicationType`, `name`, `version`, `majorVersion`, `build` and `quality` lack defaults,
 * so every other field may be omitted.
 */
data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: String,
    val name: String,
    val vendor: Vendor? = null,
    val description: String = "",
    val expires: String = "",
    val released: String = "",
    val launched: Instant? = null,
    val iconUrl: String = "",
    val homeUrl: String = "",
    val version: String,
    val majorVersion: ApplicationMajorVersion,
    val build: String,
    val quality: ApplicationManagerModelApplicationQuality,
    val whatsNew: WhatsNew? = null,
    val licensing: RemoteFeedItemLicensing? = null,
    val licenseAgreement: LicenseAgreement? = null,
    val intelliJPlatform: IntelliJPlatformData? = null,
    val resharper: ReSharperData? = null,
    val productOverview: ApplicationManagerModelProductOverview? = null,
) {
    /**
     * Joined with a single space, so name "App" and version "1.2" give "App 1.2".
     */
    val nameAndVersion: String
        get() = "$name $version"

    /**
     * The part of the product overview's HTML description that follows the locale-specific prefix,
     * turned into a comma-separated list, or null when the description has no such part.
     */
    val supportedLanguages: String? by lazy {
        // If the prefix is absent, `substringAfter` returns the whole description. The block must
        // start with entry 3 or entry 2, checked in that order; its text is cut after entry 4 or
        // entry 5 respectively. The text is then trimmed at the last entry 1, split on entry 0,
        // and rejoined with ", ". The result is null when there is no overview or description, or
        // when the block starts with neither marker.
        productOverview
            ?.htmlDescription
            ?.substringAfter(supportedLanguagesPrefix)
            ?.let { languagesBlock -> (languagesBlock.substringAfter(lazyStrings[4]).takeIf { languagesBlock.startsWith(lazyStrings[3]) }
                ?: languagesBlock.substringAfter(lazyStrings[5]).takeIf { languagesBlock.startsWith(lazyStrings[2]) })
                    ?.substringBeforeLast(lazyStrings[1])
                    ?.split(lazyStrings[0])
                    ?.joinToString()}
    }

    /**
     * Both string tables are built once, in declaration order, when the companion is first used.
     */
    companion object {
        /**
         * The language tag is compared on every read, and any unmatched locale falls back to entry
         * 4.
         */
        private val supportedLanguagesPrefix: String
            get() = when (i18n.locale.toLanguageTag()) {
                UILanguage.DE.locale.toLanguageTag() -> companionStrings[7]
                UILanguage.ES_ES.locale.toLanguageTag() -> companionStrings[3]
                UILanguage.FR.locale.toLanguageTag() -> companionStrings[2]
                UILanguage.JA.locale.toLanguageTag() -> companionStrings[1]
                UILanguage.KO.locale.toLanguageTag() -> companionStrings[9]
                UILanguage.RU.locale.toLanguageTag() -> companionStrings[0]
                UILanguage.ZH_CN.locale.toLanguageTag() -> companionStrings[6]
                UILanguage.PT_BR.locale.toLanguageTag() -> companionStrings[8]
                else -> companionStrings[4]
            }

        /**
         * Transforms a [RemoteFeedItem] into an [ApplicationManagerModelRemoteFeedItem].
         */
        fun fromFeedItem(feedItem: RemoteFeedItem): ApplicationManagerModelRemoteFeedItem = feedItem.run {
            // Arguments are positional, so their order must follow the constructor; `launchDate`
            // fills `launched`.
            ApplicationManagerModelRemoteFeedItem(
                applicationType,
                name,
                vendor,
                l10nMaybe(description, descriptionTranslated),
                expires,
                released,
                launchDate,
                iconUrl,
                l10nMaybe(homeUrl, homeUrlTranslated),
                version,
                majorVersion,
                build,
                quality.toModel(),
                whatsNew,
                licensing,
                licenseAgreement,
                intelliJPlatform,
                resharper,
                productOverview?.toModel(),
            )
        }

        /**
         * Decodes a string table packed as length-prefixed chunks in two source strings,
         * each chunk xored with its source's key and a key chosen by character position.
         */
        private fun decodeStrings(
            count: Int,
            firstSource: String,
            firstLength: Int,
            firstKey: Int,
            secondSource: String,
            secondLength: Int,
            secondKey: Int,
            singleCharMask: Int,
            positionKey: (Int) -> Int,
        ): Array<String> {
            // Slots keep an empty string when the sources yield fewer chunks than `count`.
            val result = Array(count) { "" }
            var next = 0
            // The first chunk uses the given length, and each later length is read from the single
            // character that follows the previous chunk.
            fun readSegment(source: String, initialLength: Int, key: Int) {
                // Starting at -1 makes the first increment land on 0; later increments step past
                // the length character.
                var index = -1
                var length = initialLength
                while (true) {
                    index++
                    val chars = source.substring(index, index + length).toCharArray()
                    if (chars.size < 2) {
                        // A one-character chunk gets this extra mask before the per-position xor.
                        chars[0] = (chars[0].code xor singleCharMask).toChar()
                    }
                    for (position in chars.indices) {
                        // `position` restarts at 0 in each chunk, so the keys depend on a
                        // character's place within its own chunk.
                        chars[position] = (chars[position].code xor (key xor positionKey(position))).toChar()
                    }
                    result[next++] = String(chars).intern()
                    index += length
                    // The walk stops when the next length character would fall at or past the end
                    // of the source.
                    if (index >= source.length) break
                    length = source[index].code
                }
            }
            readSegment(firstSource, firstLength, firstKey)
            // The second source continues filling from the slot where the first stopped.
            readSegment(secondSource, secondLength, secondKey)
            return result
        }

        /**
         * Six entries, used by `supportedLanguages` as its separator and its start and end
         * markers; the position key repeats every 7 characters.
         */
        private val lazyStrings = decodeStrings(
            6,
            "", 9, 101,
            "", 4, 73,
            0x7e,
        ) { position ->
            when (position % 7) {
                0 -> 121
                1 -> 8
                2 -> 58
                3 -> 126
                4 -> 14
                5 -> 83
                else -> 126
            }
        }

        /**
         * Ten entries, one for each branch of `supportedLanguagesPrefix`, including the fallback.
         */
        private val companionStrings = decodeStrings(
            10,
            "", 40, 81,
            "", 42, 116,
            0x22,
        ) { position ->
            when (position % 7) {
                0 -> 80
                1 -> 69
                2 -> 63
                3 -> 11
                4 -> 24
                5 -> 38
                else -> 34
            }
        }
    }
}
