/*
 * Clears the pending single-application delete confirmation by logging a debug line that names the
 * chosen Application and then setting the shared confirmDeleteState to null. The log prefix is
 * strings[1], taken from a table that the companion's init decodes once, chunk by chunk, through
 * decodeChars and decodeString with key 43.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import kotlin.jvm.internal.Lambda
import org.tinylog.kotlin.Logger

internal class ConfirmDeleteLambda(
  private val application: Application,
  private val confirmDeleteState: MutableState<Application?>
) : Lambda<Unit>(1), (UIGenerator) -> Unit {

  /**
   * The UIGenerator argument is not read. The log uses application.displayName before the state is
   * cleared, and setting it to null leaves no Application pending.
   */
  override fun invoke(generator: UIGenerator) {
    Logger.debug(strings[1] + application.displayName)
    confirmDeleteState.value = null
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
      // The first chunk has no length char before it, so its length is the code of this initial
      // char, 2.
      var chunkLength = '\u0002'
      var offset = -1
      while (true) {
        offset++
        decoded[index++] = decodeString(43, decodeChars(encoded.substring(offset, offset + chunkLength.code)))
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
      // Only a one-char chunk gets this extra XOR with a fixed constant; longer chunks go to
      // decodeString unchanged.
      if (arr.size < 2) {
        arr[0] = (arr[0].code xor 79).toChar()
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
        val mask : Int = when (position % 7) {
          0 -> 93
          1 -> 25
          2 -> 74
          3 -> 52
          4 -> 44
          5 -> 103
          else -> 79
        }
        // At position 8, for example, 8 % 7 = 1 picks mask 25, and the char is XORed with 43 xor
        // 25 = 50.
        target[current] = (c.code xor (currentSeed xor mask)).toChar()
        position++
      }
      return String(buffer).intern()
    }
  }
}
