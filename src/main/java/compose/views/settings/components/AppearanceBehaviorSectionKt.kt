/*
 * Renders an appearance-and-behaviour settings section: language, theme, autostart, automatic
 * update install, an update-quality choice, statistics sharing and a global hotkey. Every control
 * reads the current value from the settings state flow collected once at the top and writes back
 * through `update` with a nested `copy`, so each change replaces the whole settings object. Label
 * texts come from string tables built once when the file is loaded, through `decodeTable`, which
 * splits each blob into entries and passes them through `toXorChars` and then `decodeString`.
 */
package compose.views.settings.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.l10nMaybe
import com.jetbrains.toolbox.i18n.tra

import compose.components.decorations.defaultTween
import compose.components.form.BooleanPreference
import compose.components.form.Field
import compose.components.form.HotkeyInput
import compose.components.form.LabelEntry
import compose.jewel.SimpleHtmlView
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

import jewel.DropdownItem
import jewel.Label
import jewel.RadioButtonGroup
import jewel.RadioItem
import jewel.Select
import jewel.unit

import kotlinx.coroutines.flow.update

import unnamed.WARNING_TEXT_COLOR

/**
 * Entries are indexed by position in decode order, so the indices used in the composable depend on
 * the order of the blobs and of the entries inside them.
 */
private val strings: Array<String> = decodeTable(
    15, 0x62, intArrayOf(20, 83, 105, 19, 120, 97, 98),
    Triple("", 50, 76),
    Triple("", 11, 66),
)

/**
 * A single string decoded directly without a table split; shown as the language warning below the
 * selector.
 */
private val languageWarningText: String =
    decodeString(63, toXorChars("", 0x21), intArrayOf(63, 13, 71, 30, 40, 17, 33))

private val languageLabelStrings: Array<String> = decodeTable(
    3, 0x21, intArrayOf(14, 121, 55, 51, 95, 71, 33),
    Triple("", 9, 113),
)

private val themeStrings: Array<String> = decodeTable(
    10, 0x15, intArrayOf(37, 95, 98, 111, 85, 25, 21),
    Triple("", 5, 79),
    Triple("", 4, 25),
)

private val themeLabelStrings: Array<String> = decodeTable(
    3, 0x5d, intArrayOf(103, 35, 34, 36, 80, 97, 93),
    Triple("", 11, 52),
)

private val qualityLabelStrings: Array<String> = decodeTable(
    3, 0x21, intArrayOf(76, 104, 35, 46, 93, 76, 33),
    Triple("", 20, 59),
)

private val statisticsDetailsStrings: Array<String> = decodeTable(
    4, 7, intArrayOf(32, 64, 111, 109, 89, 92, 7),
    Triple("", 14, 39),
    Triple("", 0x10f, 67),
)

/**
 * Decodes a string table. Each blob holds length-prefixed entries (the first entry's length is
 * given separately) and is decoded with its own key.
 */
private fun decodeTable(size: Int, mask: Int, table: IntArray, vararg blobs: Triple<String, Int, Int>): Array<String> {
    // The result has `size` slots and `count` runs across all blobs, so entries from the second
    // blob continue after those of the first.
    val result = arrayOfNulls<String>(size)
    var count = 0
    for ((blob, firstLength, key) in blobs) {
        var start = 0
        // Only the first entry's length comes from the triple; later lengths are read from the
        // blob itself.
        var length = firstLength
        while (true) {
            // For example, with `firstLength` 3 and a 6-char blob whose char at index 3 has code
            // 2, entry one is chars 0–2 and entry two is chars 4–5; then start reaches 6 and the
            // loop stops.
            result[count++] = decodeString(key, toXorChars(blob.substring(start, start + length), mask), table)
            start += length
            if (start >= blob.length) break
            // The length prefix char is consumed and skipped by the `start++` that follows, so it
            // is never part of an entry.
            length = blob[start].code
            start++
        }
    }
    // The cast relies on the blobs producing exactly `size` entries, so that no slot stays null.
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun toXorChars(str: String, mask: Int): CharArray {
    val chars = str.toCharArray()
    // Only arrays shorter than two chars get the mask, applied to their first char; longer arrays
    // are returned unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
    }
    return chars
}

private fun decodeString(key: Int, data: CharArray, table: IntArray): String {
    for (index in data.indices) {
        // Each char is XORed with the key combined with a table value chosen by position modulo 7;
        // for example, index 8 uses `table[1]`.
        data[index] = (data[index].code xor (key xor table[index % 7])).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(data).intern()
}

@Composable
fun AppearanceBehaviorSection(updates: UpdateInfo) {
    val settingsManager: SettingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Collecting as state makes any settings change recompose the section, so every
    // `settings.value` read below sees the latest values.
    val settings = settingsManager.settings.collectAsState()

    Field(control = {
        Select(
            UILanguage.values().map { DropdownItem(it.title, it) },
            settings.value.ui.language,
            { selectedLanguage ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    // The usage event is logged before the setting changes and always reports the
                    // mouse as the generator, whatever the input was.
                    action = FusEnums.UIAction.CHANGE_LANGUAGE
                    generator = FusEnums.UIGenerator.MOUSE
                    language = selectedLanguage.toString()
                }
                // The language is stored in the nested `ui` settings; the warning below animates
                // to transparent when English is selected.
                settingsManager.settings.update { it.copy(ui = it.ui.copy(language = selectedLanguage)) }
            }
        )

        // Highlighted only when a language other than English is selected
        val warningColor by animateColorAsState(
            if (settings.value.ui.language == UILanguage.EN) Color.Transparent else WARNING_TEXT_COLOR.current,
            defaultTween()
        )
        Text(
            languageWarningText,
            Modifier.absoluteOffset(0.35.unit, (-0.25).unit),
            warningColor,
            style = MaterialTheme.typography.overline
        )
    }) {
        Label(i18n.tr(languageLabelStrings[0]))
    }

    Field(control = {
        val menuItems = if (OS.isLinux) {
            listOf(
                ToggleButtonItem(Theme.Light, i18n.tr(themeStrings[0])),
                ToggleButtonItem(Theme.Dark, i18n.tr(themeStrings[8])),
            )
        } else {
            listOf(
                ToggleButtonItem(Theme.Light, i18n.tr(themeStrings[9])),
                ToggleButtonItem(Theme.System, i18n.tr(themeStrings[7])),
                ToggleButtonItem(Theme.Dark, i18n.tr(themeStrings[1])),
            )
        }

        ToggleButtonGroup(settings.value.ui.theme, menuItems) { theme ->
            settingsManager.settings.update { it.copy(ui = it.ui.copy(theme = theme)) }
        }
    }) {
        Label(i18n.tr(themeLabelStrings[2]))
    }

    // The label translation takes a second table entry as an extra argument.
    BooleanPreference(
        label = i18n.tr(strings[9], strings[13]),
        value = settings.value.autostart,
        onValueChange = { u -> settingsManager.settings.update { it.copy(autostart = u) } }
    )
    BooleanPreference(
        label = i18n.tra(strings[7], strings[6] to strings[11]),
        value = settings.value.update.installAutomatically,
        onValueChange = { u ->
            settingsManager.settings.update { it.copy(update = it.update.copy(installAutomatically = u)) }
        }
    )

    // The quality choice appears only when the update info offers more than one level.
    if (updates.filter.levels.count() > 1) {
        val selectedQuality = settings.value.update.filter.quality

        Field(header = {
            LabelEntry {
                Label(i18n.tr(qualityLabelStrings[1]))
            }
        }) {
            // Only the option whose order matches the last level is drawn in the warning colour;
            // levels are compared by `order`, not by identity.
            val lastVersion = updates.filter.levels.last()

            RadioButtonGroup(
                updates.filter.levels.map { item ->
                    RadioItem(
                        l10nMaybe(item.name, item.nameTranslated),
                        item,
                        item.description,
                        if (item.order != lastVersion.order) null else WARNING_TEXT_COLOR.current
                    )
                },
                updates.filter.levels.firstOrNull { it.order == selectedQuality.order },
                Modifier.padding(start = 20.dp),
                { level ->
                    settingsManager.settings.update {
                        // Stores the whole chosen level object in the update filter, three levels
                        // deep in the settings.
                        it.copy(update = it.update.copy(filter = it.update.filter.copy(quality = level)))
                    }
                },
            )
        }
    }

    // Toggles statistics sharing; the hint and details sit under the checkbox.
    BooleanPreference(
        label = i18n.tr(strings[3]),
        value = settings.value.statistics.enabled,
        onValueChange = { u -> settingsManager.settings.update { it.copy(statistics = it.statistics.copy(enabled = u)) } },
        hint = i18n.tr(strings[14]),
        details = {
            MaterialTheme(
                typography = MaterialTheme.typography.copy(body1 = MaterialTheme.typography.body2)
            ) {
                val first = i18n.tr(statisticsDetailsStrings[2])
                val second = i18n.tr(statisticsDetailsStrings[0])

                // Two translated texts are joined with two untranslated table entries, and the
                // result is rendered as HTML.
                SimpleHtmlView(first + statisticsDetailsStrings[3] + second + statisticsDetailsStrings[1])
            }
        }
    )

    // The hotkey input is not shown under a Linux Wayland session.
    if (!OS.isLinuxWayland) {
        HotkeyInput(
            settings.value.ui.hotkey,
            { hotkey -> settingsManager.settings.update { it.copy(ui = it.ui.copy(hotkey = hotkey)) } },
            label = i18n.tra(strings[4], strings[2] to strings[11]),
        )
    }
}
