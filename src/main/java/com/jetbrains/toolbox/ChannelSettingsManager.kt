/*
 * Keeps per-channel settings in a mutex-guarded in-memory cache backed by a settings file in each
 * channel's directory. loadChannelSettings fills the cache on first request, either by parsing the
 * file or by building defaults from the channel's application type. saveChannelSettings serializes
 * new settings and compares them with the file's text; only when they differ does it update the
 * cache, write the file and emit on the update flow. Uninstalling an application drops its cached
 * entry, so the next load reads from disk again.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ChannelSettingsManager : ApplicationHandler(), ChannelSettingsManagerBase {

    /**
     * The name of the handler.
     */
    override val name: String
        get() = STRINGS[8]

    /**
     * Every override takes this lock for its whole body, so cache reads and writes, file access
     * and the update emission are serialized across coroutines.
     */
    private val mySettingsLock = Mutex()

    /**
     * A mapping of channels to their loaded settings.
     */
    private val mySettings = mutableMapOf<ApplicationIdAndChannel, ChannelSettings?>()

    /**
     * A flow of unit values emitted whenever the settings of a channel get changed.
     */
    private val myChannelSettingsUpdated = MutableSharedFlow<Unit>()

    /**
     * A flow of unit values emitted whenever the settings of a channel get changed.
     */
    val channelSettingsUpdated: Flow<Unit> = myChannelSettingsUpdated.asSharedFlow().conflate()

    override suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings? {
        mySettingsLock.withLock {
            // If the lambda returns null after a failed read, Java's computeIfAbsent records
            // nothing, so a later call tries the file again.
            return mySettings.computeIfAbsent(channel.toApplicationIdAndChannel()) {
                try {
                    val settingsFile = channel.getSettingsFile()
                    if (settingsFile.exists()) {
                        SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
                    } else {
                        // A missing file is not an error: the defaults are cached but are not
                        // written to disk until a save.
                        ChannelSettings(UpdateFilter(channel.applicationType))
                    }
                } catch (e: Throwable) {
                    Logger.warn(STRINGS[13] + e.message)
                    null
                }
            }
        }
    }

    override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?) {
        mySettingsLock.withLock {
            if (settings == null) {
                Logger.error(STRINGS[3])
                return
            }
            // Detected channels are never persisted; the save is refused with an error log.
            if (item.isDetected) {
                Logger.error(STRINGS[11])
                return
            }

            val channelSettingsFile = item.getSettingsFile()
            val oldSettings = if (channelSettingsFile.exists()) channelSettingsFile.readText() else STRINGS[10]
            // The comparison is on serialized text rather than objects, so a file with different
            // formatting but equal values still counts as a change and gets rewritten.
            val newSettings = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)

            // If there is no change to the settings, do nothing.
            if (oldSettings == newSettings) {
                return
            }

            // Update the in-memory copy before writing to disk.
            mySettings[item.toApplicationIdAndChannel()] = settings

            try {
                channelSettingsFile.writeText(newSettings)
                Logger.info(STRINGS[6] + channelSettingsFile.canonicalPath)
                Logger.info(STRINGS[1] + oldSettings + STRINGS[12] + newSettings + STRINGS[0])
                // Emission happens while the lock is held, and with the flow's default zero buffer
                // it suspends until current subscribers take the value.
                myChannelSettingsUpdated.emit(Unit)
            } catch (e: Throwable) {
                Logger.error(e, STRINGS[9])
            }
        }
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        mySettingsLock.withLock {
            // The next loadChannelSettings for this channel re-reads the file or rebuilds the
            // defaults.
            mySettings.remove(item.channel.toApplicationIdAndChannel())
        }
    }

    /**
     * Obtains a [File] reference to the channel's settings file.
     */
    private fun LocalChannel.getSettingsFile() = File(channelDirectory, STRINGS[14])

    private companion object {
        /**
         * The class's string constants, decoded once from the encoded tables.
         */
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = decodeTables() as Array<String>

        private fun decodeTables(): Array<String?> {
            val strings = arrayOfNulls<String>(16)
            // The second segment starts writing at the index where the first stopped, so together
            // they fill the 16 slots in order.
            val count = decodeSegment("", 28, 16, strings, 0)
            decodeSegment("", 76, 22, strings, count)
            return strings
        }

        /**
         * Decodes a table of length-prefixed chunks into [target], starting at [start].
         * Returns the index after the last stored string.
         */
        private fun decodeSegment(data: String, key: Int, firstLength: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            // After the first chunk, each chunk is preceded by one char whose code gives its
            // length; the loop stops when the offset reaches the end of the data.
            while (true) {
                target[count++] = decode(key, toChars(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return count
                }
                length = data[offset].code
                offset++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Chunks shorter than two chars get their first char XORed with 0x4a before the
                // main decode.
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position and is combined with the
                // segment key, so equal chars at different positions decode differently.
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 53
                    2 -> 92
                    3 -> 111
                    4 -> 17
                    5 -> 95
                    else -> 74
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
