/*
 * Builds and reads back local feed entries for detected Visual Studio installs.
 * makeVisualStudioFeedItem takes an executable path, a build version, and an optional hive and
 * instance id, and turns them into a LocalFeedItem. The item's package arguments carry the hive,
 * and its channel id joins the instance id and the hive. getHive and getInstanceId recover those
 * two values from such an item. Every piece of text comes from one shared string table, decoded
 * once when the companion object initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import java.io.File

class VisualStudio {
    companion object {
        private val VS_APP_TYPE = decodeAppTypeChars(106, prepareAppTypeChars(""))

        // String table, stored encoded and decoded once at class initialization
        private val strings: Array<String> = run {
            val table = ArrayList<String>(23)
            unpackStrings("", 122, 7, table)
            unpackStrings("", 61, 12, table)
            table.toTypedArray()
        }

        /**
         * version is the build number used for the application type, while presentableVersion is
         * what users see. A non-empty hive adds a suffix to the displayed version and a
         * marker-and-value pair to the package arguments.
         */
        fun makeVisualStudioFeedItem(devenvExePath: File, version: String, hive: Hive, instanceId: String?, presentableVersion: String): LocalFeedItem {
            // The suffix wraps the hive between two table entries. For an empty hive it is empty,
            // which later selects the plain display-name branch.
            val hiveSuffix = if (hive.isEmpty()) "" else strings[6] + hive + strings[15]

            // The hive is stored as the value that follows a marker argument, so getHive can find
            // it again. With no hive the argument list stays empty.
            val applicationPackageBundlePostUnpackingArguments = if (hive.isNotEmpty()) listOf(strings[9], hive) else emptyList<String>()

            val localAppType = applicationTypeForVersion(version)

            val item = RemoteFeedItem(
                    localAppType,
                    presentableVersion,
                    version = presentableVersion + hiveSuffix,
                    iconUrl = getIconUrlFromExe(devenvExePath),
                    build = version,
                    `package` = ApplicationPackage(
                            os = RemoteOs.Windows,
                            type = ApplicationPackageType.Copy,
                            "",
                            0L,
                            command = strings[13],
                            arguments = applicationPackageBundlePostUnpackingArguments
                    ),
                    majorVersion = ApplicationMajorVersion.MAX,
                    quality = ApplicationQuality.default
            )

            // Without a hive, the name is a prefix plus the presentable version. With one, it is a
            // different prefix, the version with one substring replaced, and the hive suffix.
            val localApplicationTypeTranslated = if (hiveSuffix.isEmpty()) strings[11] + presentableVersion else strings[20] + presentableVersion.replace(strings[22], strings[14]) + hiveSuffix;

            // The install directory is the executable's parent folder. The channel encodes hive
            // and instance id so getInstanceId can split them back out.
            return LocalFeedItem.detectedApplication(item, devenvExePath.parent, getChannel(hive, instanceId), null, localApplicationTypeTranslated)
        }

        /**
         * Reverses getChannel, whose ids are the instance id followed by the hive: for instance id
         * abc and hive Exp, channel id abcExp yields abc. An id equal to the hive alone, or to
         * table entry 4, means there is no instance id, and the result is null.
         */
        fun getInstanceId(feedItem: LocalFeedItem): String? = run {
            val channelId = feedItem.channel.channelId

            val hive = getHive(feedItem)

            if (channelId == hive || channelId == strings[4])
                null
            else
                channelId.removeSuffix(hive)
        }

        fun getHive(feedItem: LocalFeedItem): Hive {
            val indexOfHive = feedItem.feedItem.`package`.arguments.indexOf(strings[19])
            // The bound check stops a trailing marker with no value from indexing past the list. A
            // missing marker or a trailing one both give an empty hive.
            if (indexOfHive != -1 && indexOfHive < feedItem.feedItem.`package`.arguments.size - 1) {
                return feedItem.feedItem.`package`.arguments[indexOfHive + 1]
            }
            return ""
        }

        /**
         * Matches on a prefix from the string table rather than on an exact type.
         */
        fun isVisualStudioApplicationType(applicationType: String): Boolean =
                applicationType.startsWith(strings[17])

        private fun applicationTypeForVersion(vsVersion: String): String {
            return strings[21] + vsVersion
        }

        /**
         * Precedence: instance id plus hive when an instance id is given; otherwise a fixed table
         * entry when there is no hive; otherwise the hive alone.
         */
        fun getChannel(hive: Hive, instanceId: String?): LocalChannel {
            val channelId = run {
                if (instanceId != null)
                    "$instanceId$hive"
                else if (hive.isEmpty())
                    strings[0]
                else
                    hive
            }

            return LocalChannel(true, File(""), strings[17], channelId, false)
        }

        // Splits a packed string into length-prefixed chunks and decodes each one
        private fun unpackStrings(packed: String, key: Int, firstLength: Int, into: MutableList<String>) {
            var length = firstLength
            // Starting at -1 lets the increment below land on the first chunk at 0. For later
            // chunks the same increment steps past the one character that held that chunk's
            // length.
            var index = -1
            while (true) {
                index++
                into += decodeChars(key, prepareChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    break
                }
                // Each chunk after the first is preceded by one character whose code is its
                // length.
                length = packed[index].code
            }
        }

        private fun prepareChars(packed: String): CharArray {
            val chars = packed.toCharArray()
            // Only one-character chunks get an extra XOR with 0x40 before the positional decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, and each character is XORed with the
                // key combined with its position's mask. The same packed text therefore decodes
                // differently under different keys.
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 62
                    2 -> 77
                    3 -> 56
                    4 -> 118
                    5 -> 98
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded entries share one String instance.
            return String(chars).intern()
        }

        private fun prepareAppTypeChars(packed: String): CharArray {
            val chars = packed.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        /**
         * Uses the same positional scheme as decodeChars but with its own seven masks. Its
         * single-character pre-step, prepareAppTypeChars, uses 0x67.
         */
        private fun decodeAppTypeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 97
                    1 -> 120
                    2 -> 28
                    3 -> 67
                    4 -> 48
                    5 -> 44
                    else -> 103
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
