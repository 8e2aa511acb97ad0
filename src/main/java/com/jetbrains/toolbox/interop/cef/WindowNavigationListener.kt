/*
 * Reacts to the window being activated. It launches a coroutine in the application manager's scope
 * that logs a message, schedules an application list refresh and, only when the Projects tab of
 * the Main screen is showing, refreshes projects. Outside that coroutine it records a
 * windowActivated counter and sets isWindowShown to true, the same flag WindowDeactivatedHandler
 * clears.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus.Counters.Performance
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import compose.navigation.Navigator
import kotlinx.coroutines.launch
import navigation.Screen
import org.tinylog.kotlin.Logger

// each time the window is activated
internal class WindowNavigationListener(private val applicationManager: ApplicationManagerImpl,
                               private val statisticsManager: StatisticsManagerImpl, private val uiGlobalState: UIGlobalState,
                               private val projectsManager: ProjectsManagerImpl) : (Navigator) -> Unit {

  override fun invoke(navigator: Navigator) {
    // invoke does not wait for this coroutine, so the counter and flag below are set without
    // waiting for the refresh calls.
    applicationManager.launch {
      Logger.info(WindowShownMessages.messages[0])

      applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
      // Both conditions must hold: on the Projects tab but a screen other than Main, only the
      // application list is refreshed.
      if (navigator.mainPageTab == Tab.Projects && navigator.current.value == Screen.Main) {
        projectsManager.refresh()
      }
    }
    statisticsManager.logger.log(Performance.windowActivated)
    uiGlobalState.isWindowShown = true
  }

  private object WindowShownMessages {
    // the encoded data holds length-prefixed chunks, each decoded separately
    val messages = run {
      val messages = Array(2) { "" }
      var messageIndex = 0
      val messageData = ""
      val length = messageData.length
      // The first chunk has a fixed length of 30, and each later length is read from the char just
      // before its chunk.
      var chunkLength = '\u001e'.code
      var startIndex = -1
      while (true) {
        // This steps past the length char. Starting from -1, the first chunk begins at 0 and spans
        // 0 to 29. The next length is then read at index 30, and that chunk starts at 31.
        startIndex++
        messages[messageIndex++] = decodeString(104, prepareChars(messageData.substring(startIndex, startIndex + chunkLength)))
        startIndex += chunkLength
        // Decoding stops once the next start reaches or passes the end of the data.
        if (startIndex >= length) {
          break
        }
        chunkLength = messageData[startIndex].code
      }
      messages
    }
  }

}

private fun prepareChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x15).toChar()
  }
  return chars
}

/**
 * This uses the same per-char XOR as the helper in WindowDeactivatedHandler.kt but with its own
 * mask table. Both helpers are private to their file, so the names do not clash.
 */
private fun decodeString(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 104
      1 -> 106
      2 -> 87
      3 -> 106
      4 -> 74
      5 -> 76
      else -> 21
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
