/*
 * Handles the window losing focus. It writes a fixed info log line, records a windowDeactivated
 * performance counter, then sets isWindowShown to false. The log text is built once, when the
 * companion object is first used, by the two file-private helpers below.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus.Counters.Performance
import org.tinylog.kotlin.Logger

internal class WindowDeactivatedHandler(
  private val statisticsManager: StatisticsManagerImpl,
  private val uiGlobalState: UIGlobalState,
) : () -> Unit {

  companion object {
    private val deactivationLogMessage = decodeString(2, prepareChars(""))
  }

  override fun invoke() {
    Logger.info(deactivationLogMessage)
    statisticsManager.logger.log(Performance.windowDeactivated)
    uiGlobalState.isWindowShown = false
  }

}

private fun prepareChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x1d).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 90
      1 -> 109
      2 -> 12
      3 -> 47
      4 -> 40
      5 -> 80
      else -> 29
    }
    // Each char is XORed with key xor a mask picked by index mod 7. For example, with key 2 at
    // index 9, 9 mod 7 is 2, so the mask is 12 and the char is XORed with 14. The result is
    // interned.
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
