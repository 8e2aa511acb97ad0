/*
 * Renders one installed tool as a card with a title, a version-and-build line, an icon from a data
 * URL, an optional log button and an optional what's-new link. Its labels come from tables built
 * once, on first access to their holder objects, via decodeString and unpackStrings.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import compose.components.WhatsNewInToolLink
import compose.components.layout.Card
import compose.components.layout.DefaultItemContentPadding
import jewel.Button
import jewel.ImageFromDataUrl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

/**
 * Decodes a string kept encoded in this file: every char is xor-ed with the key and a repeating
 * seven-step pattern; a single char is first xor-ed with [shortMask].
 */
private fun decodeString(text: String, shortMask: Int, key: Int, pattern: IntArray): String {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Only a one-char text gets the extra shortMask xor, and it happens before the per-index pass.
    chars[0] = (chars[0].code xor shortMask).toChar()
  }
  for (index in chars.indices) {
    // The pattern repeats every seven chars: index 9 uses pattern[2], xor-ed with key.
    chars[index] = (chars[index].code xor (key xor pattern[index % 7])).toChar()
  }
  // Interning returns the pooled instance, so equal decoded strings share one object.
  return String(chars).intern()
}

/**
 * Splits a packed literal into its parts: the first part has [firstLength] chars, every later
 * part is preceded by a char holding its length.
 */
private fun unpackStrings(
  packed: String,
  firstLength: Int,
  decode: (String) -> String,
  into: MutableList<String>,
) {
  var length = firstLength
  var index = 0
  while (true) {
    into += decode(packed.substring(index, index + length))
    index += length
    // Because the loop stops once index reaches the end, the packed text must end on a part
    // boundary.
    if (index >= packed.length) {
      break
    }
    // A length char with code 5 makes the next five chars the next part.
    length = packed[index].code
    index++
  }
}

private object ToolCardRowStrings {
  private val PATTERN = intArrayOf(21, 85, 86, 28, 41, 15, 61)

  /**
   * Parts from both unpack calls go into one list in call order, each decoded with its own key.
   */
  val strings: Array<String> = ArrayList<String>(5).also { list ->
    unpackStrings("", 28, { decodeString(it, 0x3d, 13, PATTERN) }, list)
    unpackStrings("", 15, { decodeString(it, 0x3d, 18, PATTERN) }, list)
  }.toTypedArray()
}

private object ToolCardItemStrings {
  val nameSuffix: String = decodeString("", 0xd, 33, intArrayOf(106, 9, 80, 53, 110, 7, 13))
}

private object ToolCardButtonStrings {
  private val PATTERN = intArrayOf(87, 22, 65, 111, 124, 103, 124)

  val strings: Array<String> = ArrayList<String>(3).also { list ->
    unpackStrings("", 14, { decodeString(it, 0x7c, 66, PATTERN) }, list)
  }.toTypedArray()
}

@Composable
public fun ToolCard(
  tool: ApplicationManagerModelLocalEntryModel,
  contentPadding: PaddingValues? = DefaultItemContentPadding,
) {
  val snackbarManager: SnackbarManager = LocalSnackbarManager.current
  val osIntegration: OSIntegrationManager = LocalOsIntegration.current
  val i18n: I18n = LocalI18n.current
  val feedItem = tool.feedItem
  // The description joins the version and the build with strings[2], and a null padding falls back
  // to DefaultItemContentPadding.
  Card(
    title = feedItem.name,
    description = "${feedItem.version}${ToolCardRowStrings.strings[2]}${feedItem.build}",
    contentPadding = contentPadding ?: DefaultItemContentPadding,
    icon = {
      ImageFromDataUrl(
        dataUrl = feedItem.iconUrl,
        contentDescription = "${feedItem.name}${ToolCardItemStrings.nameSuffix}",
      )
    },
    content = if (tool.settingsModel.intellij == null) null else {
    {
      // The button is shown only when settingsModel.intellij is non-null. GlobalScope ties the
      // lookup to no composition, so it keeps running after the card leaves.
      Button(
        text = i18n.tr(ToolCardButtonStrings.strings[0]),
        onClick = {
          GlobalScope.launch {
            showToolLogsNotFound(tool, osIntegration, snackbarManager, feedItem)
          }
        },
      )
    }
    },
    actions = if (feedItem.whatsNew == null) null else {
    {
      // The link is shown only when the feed item has whatsNew.
      WhatsNewInToolLink(tool, FusEnums.UISource.TOOL_SETTINGS, true)
    }
    },
  )
}
