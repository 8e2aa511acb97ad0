/*
 * Broadcasts a value to suspending handlers registered through slot, each stored under an integer
 * id. Invoking the signal calls every handler currently in the map in turn, logs any throwable one
 * raises and carries on with the rest. Subscribing returns a Subscription built from the slot and
 * its id, and remove with that id drops the handler. The companion builds a string table once,
 * which is used for the log message.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

@Deprecated("Change to MutableStateFlow")
class Signal<T> {

    /**
     * Next id to hand out: each subscription takes the current value and then increments it, so
     * the first handler gets 0 and the second gets 1.
     */
    private var listenerId = 0

    private val listeners = ConcurrentHashMap<Int, suspend (T) -> Unit>()

    val slot: Slot<T> = object : Slot<T> {
        override fun invoke(handler: suspend (T) -> Unit): Subscription<T> {
            val id = this@Signal.listenerId
            listeners[this@Signal.listenerId] = handler
            this@Signal.listenerId++
            return Subscription(this, id)
        }

        override fun remove(subscription: Int) {
            listeners.remove(subscription)
        }
    }

    @Deprecated("Change to MutableStateFlow")
    suspend operator fun invoke(value: T) {
        // Errors are caught per handler, so one failing handler does not stop the others from
        // receiving the value.
        listeners.values.forEach {
            try {
                it(value)
            } catch (ex: Throwable) {
                Logger.error(ex, STRINGS[1] + ex.message)
            }
        }
    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length
            var chunkLength = '/'.code
            var offset = -1
            while (true) {
                offset++
                result[index++] = decode(70, flipSingle(source.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = source[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a one-character chunk has its character XORed with 0x41; longer chunks are returned
         * unchanged.
         */
        private fun flipSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 87
                    1 -> 95
                    2 -> 64
                    3 -> 22
                    4 -> 97
                    5 -> 37
                    else -> 65
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
