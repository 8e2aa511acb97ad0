/*
 * Builds a row-scope composable that first shows XmlUtilExa, then a column holding a TaggedText
 * and, once the user has typed something, a spacer and an echo text. Each text it shows comes from
 * the strings array. The init block fills that array once, when the object is created, by
 * XOR-decoding segments that are each preceded by their length. invoke therefore reads entries
 * that are already decoded.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.TaggedText
import jewel.unit

internal object KitchenSink16 : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        XmlUtilExa()

        // Remembered so the value survives recomposition; each onChange writes here and recomposes
        // the column.
        var name by remember { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TaggedText(
                text = strings[4],
                onChange = { name = it },
                stringResolver = mapOf(strings[10] to @Composable { tag: String -> Text(tag) })
            )

            // The spacer and suffix appear only for non-empty input and disappear again when it is
            // cleared.
            if (name.isNotEmpty()) {
                Spacer(Modifier.height(1.unit))
                Text(name + strings[7])
            }
        }
    }

    private lateinit var strings: Array<String>

    init {
        // Eleven slots; nstr is the next free index and advances once per decoded segment.
        val strs = arrayOfNulls<String>(11)
        var nstr = 0

        var strz = ""
        var nz = strz.length

        var i = -1
        // Only c.code is used, as the length of the segment to take after the current index.
        var c = '\u000b'

        outer@ while (true) {
            // Reset to 8 on each outer pass; the inner loop switches to 113 for the following
            // segments.
            var key = 8
            i++
            var encoded = strz.substring(i, i + c.code)
            var iter = -1
            while (true) {
                val subst = encoded.toXorChars()
                val enc = decodeString(key, subst)

                when (iter) {
                    0 -> {
                        strs[nstr++] = enc
                        i += c.code
                        if (i < nz) {
                            c = strz[i]
                        } else {
                            break@outer
                        }
                    }

                    else -> {
                        strs[nstr++] = enc
                        i += c.code
                        if (i < nz) {
                            c = strz[i]
                            continue@outer
                        } else {
                            // second table is decoded with a different key
                            strz = ""
                            nz = strz.length
                            c = '8'
                            i = -1
                        }
                    }
                }

                key = 113
                i++
                encoded = strz.substring(i, i + c.code)
                iter = 0
            }
        }
        // This unchecked cast relies on the loop having assigned every slot.
        @Suppress("UNCHECKED_CAST")
        strings = strs as Array<String>
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun decodeString(xor: Int, subst: CharArray): String {
        var i = 0
        var mask = 0
        val size = subst.size
        while (i < size) {
            val c = subst[i]
            // The mask repeats every seven positions and is XORed with the key. For example, with
            // key 8 at position 0, each char is XORed with 8 xor 0x16 = 0x1E.
            when (i % 7) {
                0 -> mask = 0x16
                1 -> mask = 0x1B
                2 -> mask = 0x6f
                3 -> mask = 0x42
                4 -> mask = 0x7e
                5 -> mask = 0x40
                else -> mask = 0x2d
            }
            subst[i] = (c.code xor (xor xor mask)).toChar()
            i++
        }
        // Interned, so equal decoded strings share one instance.
        return String(subst).intern()
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun String.toXorChars() = toCharArray().apply {
        // Only single-character segments get an extra XOR with 45; the array is then decoded in
        // place.
        if (size < 2) this[0] = (this[0].code xor 45).toChar()
    }
}
