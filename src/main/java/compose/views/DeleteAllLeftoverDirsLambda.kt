/*
 * Carries out a confirmed delete of every listed leftover IDE directory. On invoke it records a
 * statistics event, logs the absolute paths of all the directories, starts their removal as a
 * coroutine on diskUsageManager and sets confirmDeleteAllState to false. The log text comes from
 * strings, which the companion's init decodes once with key 29.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.fus.Fus.Counters.UI
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class DeleteAllLeftoverDirsLambda(
  private val statisticsManager: StatisticsManager,
  private val leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>,
  private val diskUsageManager: ApplicationDiskUsage,
  private val confirmDeleteAllState: MutableState<Boolean>
) : Lambda<Unit>(1), (UIGenerator) -> Unit {

  override fun invoke(generator: UIGenerator) {
    // The event always reports a mouse-generated DELETE with all = true, whatever generator value
    // was passed in.
    statisticsManager.logger.logVararg(UI.leftoverIDEDirectories) {
      action = UIAction.DELETE
      this.generator = UIGenerator.MOUSE
      all = true
    }
    // strings[0] separates the paths and strings[1] prefixes them, so the table needs at least two
    // decoded entries.
    Logger.info(strings[1] + this.leftoverIDEDirectoryInfos.joinToString(strings[0]) { it.directory.absolutePath })
    // launch returns at once, so removeLeftoverIDEDirs may still be running in diskUsageManager's
    // scope after invoke returns.
    diskUsageManager.launch {
      diskUsageManager.removeLeftoverIDEDirs(leftoverIDEDirectoryInfos)
    }
    // Resetting the flag does not wait for the deletion to finish and does not depend on its
    // result.
    confirmDeleteAllState.value = false
  }

  @Suppress("UNCHECKED_CAST")
  companion object {
    private val strings: Array<String>

    init {
      // The encoded table is a run of chunks, each followed by the length of the next one
      val decoded = arrayOfNulls<String>(3)
      var index = 0
      val encoded = ""
      val length = encoded.length
      var chunkLength = '\u0002'
      var offset = -1
      while (true) {
        offset++
        decoded[index++] = decodeString(29, decodeChars(encoded.substring(offset, offset + chunkLength.code)))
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
        arr[0] = (arr[0].code xor 89).toChar()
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
          0 -> 4
          1 -> 120
          2 -> 4
          3 -> 118
          4 -> 103
          5 -> 15
          else -> 89
        }
        // At position 10, 10 % 7 = 3 selects mask 118, so the char is XORed with 29 xor 118 = 107.
        target[current] = (c.code xor (currentSeed xor mask)).toChar()
        position++
      }
      return String(buffer).intern()
    }
  }
}
