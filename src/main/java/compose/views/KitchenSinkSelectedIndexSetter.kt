/*
 * Turns a callback taking an index and a UIGenerator into an update of a shared MutableState<Int>.
 * Only the index is forwarded to KitchenSinkSelection14.setSelectedIndex; the generator is
 * ignored.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

/**
 * Implementing Function2 lets an instance be passed wherever an (Int, UIGenerator) -> Unit lambda
 * is expected.
 */
class KitchenSinkSelectedIndexSetter(private val selectedIndexState: MutableState<Int>) : Function2<Int, UIGenerator, Unit> {
    // Declared first so it is set before the name below is decoded.
    private val xorTable = intArrayOf(70, 126, 123, 54, 19, 42, 61)

    override fun invoke(index: Int, generator: UIGenerator) {
        KitchenSinkSelection14.setSelectedIndex(selectedIndexState, index)
    }

    /**
     * This is decoded with key 0x3b when each instance is constructed, not when invoke is called.
     */
    private val generatorParamName = run {
            val rawData = ""
        xorDecode(0x3b, rawData.toCharsPadded())
    }

private fun String.toCharsPadded(minLength: Int = 2): CharArray {
    val chars = toCharArray()
    if (chars.size < minLength) {
        chars[0] = (chars[0].code xor 61).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor xorTable[i % xorTable.size])).toChar()
    }
    return String(chars).intern()
}
}
