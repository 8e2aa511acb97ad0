/*
 * Lists Visual Studio 2017-and-later instances reported by the native Win32 interop. Each callback
 * adds one VisualStudio2017Instance, with the version trimmed of surrounding whitespace. The
 * warning text comes from a string table decoded once at initialization, using the same
 * length-prefixed chunk scheme with different keys and masks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
    // String table, stored encoded and decoded once at class initialization
    private val strings: Array<String> = run {
        val table = ArrayList<String>(6)
        unpackStrings("", 28, 48, table)
        unpackStrings("", 18, 22, table)
        table.toTypedArray()
    }

    /**
     * Any Throwable from the native call is logged as a warning and turned into an empty list, so
     * callers never see the failure. Instances collected before the error are discarded.
     */
    fun enumerateInstances(): List<VisualStudio2017Instance> = try {
        val result = mutableListOf<VisualStudio2017Instance>()

        NativeInteropWin32.enumerateVisualStudio2017PlusInstances { id, version, path, devenvExePath ->
            result += VisualStudio2017Instance(id, version.trim(), path, devenvExePath)
        }

        result
    } catch (e: Throwable) {
        Logger.warn(e, strings[0])
        emptyList()
    }

    // Splits a packed string into length-prefixed chunks and decodes each one
    private fun unpackStrings(packed: String, key: Int, firstLength: Int, into: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            // Incrementing from -1 reaches the first chunk at 0. Later, the same increment skips
            // the length character read at the end of the loop.
            index++
            into += decodeChars(key, prepareChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
        }
    }

    private fun prepareChars(packed: String): CharArray {
        val chars = packed.toCharArray()
        // Only one-character chunks are pre-XORed with 0x22.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x22).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles every seven positions and is combined with the key for each
            // character.
            val mask = when (i % 7) {
                0 -> 127
                1 -> 100
                2 -> 103
                3 -> 1
                4 -> 108
                5 -> 33
                else -> 34
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
