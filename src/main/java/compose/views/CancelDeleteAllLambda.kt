/*
 * Cancels a pending delete-all confirmation by writing a debug message and setting the shared
 * confirmDeleteAllState to false. The message comes from strings, which the companion's init
 * builds once by passing each encoded chunk through decodeChars and then decodeString.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import kotlin.jvm.internal.Lambda
import org.tinylog.kotlin.Logger

internal class CancelDeleteAllLambda(
  private val confirmDeleteAllState: MutableState<Boolean>
) : Lambda<Unit>(1), (UIGenerator) -> Unit {

  /**
   * The generator argument is never read, so every call has the same effect: one log line and the
   * flag left at false.
   */
  override fun invoke(generator: UIGenerator) {
    Logger.debug(strings[0])
    confirmDeleteAllState.value = false
  }

  @Suppress("UNCHECKED_CAST")
  companion object {
    private val strings: Array<String>

    init {
      // The encoded table is a run of chunks, each followed by the length of the next one
      val decoded = arrayOfNulls<String>(2)
      var index = 0
      val encoded = ""
      val length = encoded.length
      var chunkLength = '1'
      var offset = -1
      while (true) {
        // Stepping past the length char, or from -1 to 0 on the first pass, puts offset at the
        // first char of the next chunk.
        offset++
        decoded[index++] = decodeString(2, decodeChars(encoded.substring(offset, offset + chunkLength.code)))
        offset += chunkLength.code
        if (offset >= length) {
          break
        }
        chunkLength = encoded[offset]
      }
      strings = decoded as Array<String>
    }

    private fun decodeChars(string: String): CharArray {
      val arr = string.toCharArray()
      if (arr.size < 2) {
        arr[0] = (arr[0].code xor 120).toChar()
      }
      return arr
    }

    // XORs every char with the key and a mask that repeats every 7 positions
    private fun decodeString(key: Int, arr: CharArray): String {
      var length = arr.size
      var buffer = arr
      var seed = key
      var position = 0
      while (true) {
        val remaining = length
        val bufferCopy = buffer
        val seedCopy = seed
        length = remaining
        if (remaining <= position) {
          break
        }
        val target = buffer
        val currentSeed = seed
        val current = position
        val c = target[current]
        // For example, position 9 gives 9 % 7 = 2, so that char is XORed with 2 xor 93 = 95.
        val mask : Int = when (position % 7) {
          0 -> 46
          1 -> 82
          2 -> 93
          3 -> 34
          4 -> 112
          5 -> 45
          else -> 120
        }
        target[current] = (c.code xor (currentSeed xor mask)).toChar()
        position++
      }
      return String(buffer).intern()
    }
  }
}
