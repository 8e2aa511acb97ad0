/*
 * macOS implementation that sends Objective-C messages through the Foundation interop helper. Info
 * and error messages take the same path, so they look identical, and the update count and progress
 * do nothing. showNotification gets a center object from a class, sends one extra message only on
 * kernels older than a threshold, sets the message text, builds a request object from a second
 * class, links it to the center and then sends a final message.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.interop.ID

class NotificationsMac : Notifications {

    override suspend fun showInfoMessage(message: String) {
        showNotification(message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message)
    }

    /**
     * The update count and progress are ignored on macOS.
     */
    override fun setUpdatesCount(count: Long) {
        // not implemented
    }

    override fun setProgress(progress: ProgressData) {
        // not implemented
    }

    private fun showNotification(message: String) {
        // The center is the object returned when the selector in entry 2 is sent to the class
        // named by entry 1.
        val center: ID = Foundation.invoke(Foundation.getClass(STRINGS[1]), STRINGS[2])
        // extra step required on older kernel versions
        if (OS.kernelVersion < Version(STRINGS[7])) {
            Foundation.invoke(center, STRINGS[10], Foundation.nsString(STRINGS[11]))
        }
        Foundation.invoke(center, STRINGS[9], Foundation.nsString(message.replace("", STRINGS[3])))
        val request = Foundation.invoke(Foundation.getClass(STRINGS[6]), STRINGS[5])
        // The request is linked to the center only after the center has its text, and the last
        // message follows that link.
        Foundation.invoke(request, STRINGS[4], center)
        Foundation.invoke(center, STRINGS[8])
    }

    private companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // Decodes the length-prefixed, XOR-encoded string table.
        private fun decodeStrings(): Array<String> {
            val strings = ArrayList<String>()
            // Two blocks with different first lengths and keys; the second block's indices
            // continue after the first's.
            readBlock("", 8, 95, strings)
            readBlock("", 9, 59, strings)
            return strings.toTypedArray()
        }

        /**
         * Walks the same length-prefixed segment chain as the other decoders: a given first
         * length, then one length character before each following segment.
         */
        private fun readBlock(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var position = -1
            while (true) {
                position++
                out.add(decode(key, blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) return
                length = blob[position].code
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character entries get an extra XOR before the shared pass.
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            for (index in chars.indices) {
                // Index 0 with key 95 gives mask 95 xor 62 = 97.
                val salt = when (index % 7) {
                    0 -> 62
                    1 -> 54
                    2 -> 116
                    3 -> 126
                    4 -> 21
                    5 -> 104
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
