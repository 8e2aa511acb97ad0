/*
 * Renders the install button for an available tool and wires up its click. The button label is a
 * translation key from a companion string table, which is decoded once from packed segments. A
 * click logs an install action to the statistics counter and starts the install in the application
 * manager's coroutine scope. It then calls the installing callback at once, without waiting for
 * the install to finish.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.fus.Fus
import jewel.Button
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

internal class AvailableToolInstallButton(
  private val i18n: I18n,
  private val entry: ApplicationManagerModelRemoteEntryModel,
  private val statistics: StatisticsManager,
  private val applicationManager: ApplicationManager,
  private val onToolInstalling: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The key goes through i18n.tr so that the label is shown in the user's language. A new click
    // handler is built on each composition.
    Button(i18n.tr(labelKeys[0]), AvailableToolInstallClick(entry, statistics, applicationManager, onToolInstalling))
  }

  companion object {
    // Decoded string table; entry 0 is the button label's translation key.
    private val labelKeys: Array<String> = decodeTable("", 7, 104)

    /**
     * Reads packed as a run of segments. The first segment's length is given. Each later segment's
     * length is the code of the single character just before it, which the index++ at the top of
     * the loop then skips. Each segment is unscrambled into the next of the two table slots.
     */
    private fun decodeTable(packed: String, firstLength: Int, key: Int): Array<String> {
      val table = Array(2) { "" }
      var count = 0
      var segmentLength = firstLength
      var index = -1
      while (true) {
        index++
        table[count++] = unscramble(key, prepare(packed.substring(index, index + segmentLength)))
        index += segmentLength
        if (index >= packed.length) {
          break
        }
        segmentLength = packed[index].code
      }
      return table
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only a one-character segment gets this extra xor before unscrambling.
        chars[0] = (chars[0].code xor 0x4e).toChar()
      }
      return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by position and is combined with key. Equal
        // characters at different positions therefore come out differently.
        val mask = when (index % 7) {
          0 -> 37
          1 -> 27
          2 -> 91
          3 -> 3
          4 -> 109
          5 -> 68
          else -> 78
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

internal class AvailableToolInstallClick(
  private val entry: ApplicationManagerModelRemoteEntryModel,
  private val statistics: StatisticsManager,
  private val applicationManager: ApplicationManager,
  private val onToolInstalling: () -> Unit,
) : () -> Unit {
  /**
   * The statistics entry is logged before the install is launched.
   */
  override fun invoke() {
    val feedItem = entry.feedItem
    statistics.logger.logVararg(
      Fus.Counters.UI.availableTools,
      AvailableToolInstallAction(feedItem.applicationType, feedItem.build),
    )
    applicationManager.launch(block = AvailableToolInstallSuspend(applicationManager, feedItem.applicationType, feedItem.build))
    onToolInstalling()
  }
}
