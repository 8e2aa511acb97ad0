/*
 * Renders a tool entry's settings screen as a two-tab switch inside a View, with an update footer
 * shown only when the entry has a default update. Tab titles come from a string array built once
 * when the file loads: decodeSegments splits a blob into segments and passes each through
 * toXorChars and decodeString, and the results are then looked up through i18n. The selected tab
 * is kept in saveable state keyed on the entry's name and version, so it starts at 0 for each new
 * entry, and each tab selection is logged to the statistics counter.
 */
@file:JvmName("SettingsKt")

package compose.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab

import components.layout.View

import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.defaultTabSwitchContentPadding

import compose.views.tools.installed.components.ConfigurationSection
import compose.views.tools.installed.components.ToolCard
import compose.views.tools.installed.components.ToolUpdateFooter

import unnamed.APP_HORIZONTAL_PADDING

// The tab titles are stored XOR-encoded in length-prefixed segments and decoded once.
private val decodedStrings: Array<String> = run {
    val strings = ArrayList<String>(4)
    decodeSegments("", 16, 26, strings)
    decodeSegments("", 5, 23, strings)
    strings.toTypedArray()
}

/**
 * Reads the blob from offset 0. The first segment uses firstLength, and each later segment's
 * length is read from the char right after the previous segment, so segments and length chars
 * alternate. Decoded strings are appended to out in blob order.
 */
private fun decodeSegments(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
        out.add(decodeString(key, toXorChars(blob.substring(start, start + length))))
        start += length
        if (start >= blob.length) {
            return
        }
        // The char after a segment holds the length of the next one
        length = blob[start].code
        start++
    }
}

private fun decodeString(key: Int, chars: CharArray): String {
    chars.indices.forEach { i ->
        val char = chars[i]
        // The position pad repeats every seven chars, so index 9 gets the same pad as index 2. It
        // is XORed with the caller's key before being applied to the char.
        val tempKey = when (i % 7) {
            0 -> 4
            1 -> 58
            2 -> 119
            3 -> 20
            4 -> 78
            5 -> 119
            else -> 59
        }
        val decoded = char.code xor (key xor tempKey)
        chars[i] = decoded.toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-char segments get an extra XOR with 0x3b here. Longer segments are passed to
    // decodeString unchanged.
    if (chars.size < 2) {
        val xorKey = 0x3b
        val char = chars[0]
        val decoded = xorKey xor char.code
        chars[0] = decoded.toChar()
    }
    return chars
}

@Composable
fun Settings(model: ApplicationManagerModelLocalEntryModel) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // Outer content padding is zero so each tab sets its own. The second tab uses the app
    // horizontal padding plus the default tab top and bottom padding.
    View(
        showFooter = model.defaultUpdate != null,
        footer = {
            ToolUpdateFooter(model)
        },
        contentPadding = PaddingValues(0.dp),
        showTitleOnly = false,
        content = {
            var selectedTab by rememberSaveable(model.feedItem.nameAndVersion) { mutableStateOf(0) }

            TabSwitch(items = listOf(
                TabSwitchItemTitleImpl(title = i18n.tr(decodedStrings[3])) {
                    settingsTabOne(model)
                },
                TabSwitchItemTitleImpl(title = i18n.tr(decodedStrings[2]), contentPadding = PaddingValues(
                    start = APP_HORIZONTAL_PADDING, top = defaultTabSwitchContentPadding.calculateTopPadding(),
                    end = APP_HORIZONTAL_PADDING, bottom = defaultTabSwitchContentPadding.calculateBottomPadding()
                )) {
                    settingsTabTwo(model)
                }
            ), selectedIndex = selectedTab, onSelect = { index, _: UIGenerator ->
                selectedTab = index

                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    // Index 0 is logged as the settings tab and any other index as the about tab.
                    // The generator passed to onSelect is not used, and MOUSE is always recorded.
                    action = UIAction.OPEN
                    generator = UIGenerator.MOUSE
                    tab = if (index == 0) UITab.SETTINGS else UITab.ABOUT
                    tool = model.feedItem.applicationType
                    build = model.feedItem.build
                }
            })
        })
}

@Composable
private fun settingsTabOne(model: ApplicationManagerModelLocalEntryModel) {
    ConfigurationSection(model)
}

@Composable
private fun settingsTabTwo(model: ApplicationManagerModelLocalEntryModel) {
    ToolCard(model)
}
