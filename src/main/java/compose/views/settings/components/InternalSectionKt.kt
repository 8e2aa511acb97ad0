/*
 * Renders a collapsible settings section of internal options: a graphics API selector, several
 * boolean toggles and three link buttons for navigation and statistics actions. Its label keys and
 * texts are built once, when the top-level values are initialised, by decodeTable and decode. Most
 * of them pass through the i18n translator at composition time. The composable collects both the
 * account list and the settings state flow, so a change to either recomposes the section. Each
 * control writes back by replacing the settings with a copy in which one nested field differs, and
 * side effects such as refreshes and statistics calls run on GlobalScope coroutines.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.LinkButton
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.DefaultFieldPaddings
import compose.components.form.Field
import jewel.DropdownItem
import jewel.Label
import jewel.Select
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import unnamed.WARNING_TEXT_COLOR

// Strings are stored xor-encoded: every character is xor-ed with the key and a mask value that repeats every seven characters.
private fun decode(key: Int, mask: IntArray, text: String): String {
    // toCharArray returns a fresh array, so the in-place xor below never alters the caller's
    // string.
    val chars = text.toCharArray()
    // A one-character input gets an extra xor with mask[6] before the loop applies its own key and
    // mask xor.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask[6]).toChar()
    }
    for (index in chars.indices) {
        // The mask index wraps every seven characters; for example, index 9 uses mask[2] because 9
        // % 7 = 2.
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
}

// An encoded table keeps each entry's length in the character just before it; the first length is passed in.
private fun decodeTable(text: String, firstLength: Int, key: Int, mask: IntArray): List<String> {
    val strings = mutableListOf<String>()
    var length = firstLength
    // Starting at -1 makes the first increment land on index 0, because the first entry has no
    // length character before it.
    var index = -1
    while (true) {
        // On later passes this increment steps over the length character that index points at.
        index++
        strings += decode(key, mask, text.substring(index, index + length))
        index += length
        // The loop ends once an entry reaches or passes the end of the text, so the last entry
        // must not be followed by a length character.
        if (index >= text.length) break
        // Traced on a made-up table, firstLength 3 and text "abc" + char(2) + "de" give the
        // entries "abc" and "de": index goes -1, 0, 3 (length read), 4, then 6 stops.
        length = text[index].code
    }
    return strings
}

/**
 * Two tables sharing one mask but using different keys are concatenated, so indexes past the first
 * table's entry count address the second table.
 */
private val SECTION_STRINGS: List<String> =
    decodeTable("", 8, 13, intArrayOf(93, 95, 84, 127, 91, 27, 66)) +
        decodeTable("", 0x1c, 103, intArrayOf(93, 95, 84, 127, 91, 27, 66))
private val SECTION_TITLE_KEY = SECTION_STRINGS[0]
/**
 * Used only by the endsWith test that decides whether the staging toggle is shown.
 */
private val ACCOUNT_EMAIL_SUFFIX = SECTION_STRINGS[3]

private val CONTENT_STRINGS: List<String> =
    decodeTable("", 50, 6, intArrayOf(102, 108, 69, 55, 46, 92, 61)) +
        decodeTable("", 0x1c, 79, intArrayOf(102, 108, 69, 55, 46, 92, 61))
private val WINDOW_MODE_LABEL_KEY = CONTENT_STRINGS[6]
/**
 * Unlike the neighbouring keys, this value is shown as a label directly without going through
 * i18n.tr.
 */
private val USE_STAGING_LABEL = CONTENT_STRINGS[2]
private val SHOW_INSTALLED_BUILD_LABEL_KEY = CONTENT_STRINGS[1]
private val SHOW_MANUALLY_INSTALLED_BUILD_LABEL_KEY = CONTENT_STRINGS[8]

/**
 * Shown as-is under the graphics API selector, also untranslated.
 */
private val GRAPHICS_API_NOTE = decode(36, intArrayOf(84, 50, 44, 46, 50, 28, 54), "")
/**
 * Each of these decodes a whole table but keeps a single entry; the others are dropped.
 */
private val GRAPHICS_API_LABEL_KEY = decodeTable("", 8, 104, intArrayOf(120, 113, 3, 53, 127, 110, 50))[0]
private val NAVIGATION_LINK_KEY = decodeTable("", 11, 114, intArrayOf(26, 48, 50, 54, 110, 107, 21))[2]
private val EVENT_LOG_LINK_KEY = decodeTable("", 11, 78, intArrayOf(14, 97, 91, 48, 84, 91, 88))[1]
private val SEND_STATISTICS_LINK_KEY = decodeTable("", 23, 86, intArrayOf(35, 73, 37, 81, 108, 85, 125))[0]

@Composable
fun InternalSection() {
    val accountManager = LocalAccountManager.current
    // The by delegate reads the collected State, so any emission of the account list recomposes
    // the section.
    val accounts by accountManager.jba.accounts.collectAsState()

    // any is false on an empty list, so with no accounts the staging toggle is hidden.
    val isJBInternal = accounts.any {
        it.email.endsWith(ACCOUNT_EMAIL_SUFFIX)
    }
    val manager = LocalApplicationManager.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val snackbarManager = LocalSnackbarManager.current

    // All controls read from this one snapshot; writes go through update, which applies the copy
    // function atomically to the current flow value.
    val settings by settingsManager.settings.collectAsState()
    val title = i18n.tr(SECTION_TITLE_KEY)

    // onExpand logs a usage counter tagged as a mouse-driven expansion of the internal section
    // each time the section is expanded.
    CollapsibleSection(
        title,
        onExpand = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.EXPAND_SECTION
                generator = FusEnums.UIGenerator.MOUSE
                section = FusEnums.SelfSettingsSection.INTERNAL
            }
        },
    ) {
        // The start and end paddings are computed for left-to-right regardless of the actual
        // layout, and the bottom padding is shrunk to 1.unit. The control lists every
        // GraphicsApi.AVAILABLE entry labelled by its name and draws the warning note with an
        // absolute offset, which is not mirrored in right-to-left layouts.
        Field(
            contentPadding = PaddingValues(
                DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                DefaultFieldPaddings.calculateTopPadding(),
                DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                1.unit,
            ),
            control = {
                val items = GraphicsApi.AVAILABLE.map { DropdownItem(it.name, it) }
                Select(
                    items = items,
                    selectedItem = settings.internal.graphicsApi,
                    onSelectedItemChange = { newApi ->
                        settingsManager.settings.update { it.copy(internal = it.internal.copy(graphicsApi = newApi)) }
                    },
                )

                Text(
                    GRAPHICS_API_NOTE,
                    modifier = Modifier.absoluteOffset(0.35.unit, (-0.25).unit),
                    color = WARNING_TEXT_COLOR.current,
                    style = MaterialTheme.typography.overline,
                )
            },
        ) {
            Label(text = i18n.tr(GRAPHICS_API_LABEL_KEY))
        }
        // This flag lives in settings.ui, while the other toggles write to settings.internal.
        BooleanPreference(
            value = settings.ui.windowMode,
            onValueChange = { newValue ->
                settingsManager.settings.update { it.copy(ui = it.ui.copy(windowMode = newValue)) }
            },
            label = i18n.tr(WINDOW_MODE_LABEL_KEY),
        )
        if (isJBInternal) {
            // The refresh is launched after update returns, so it starts once the new staging
            // value is already in the state flow.
            BooleanPreference(
                value = settings.internal.useStaging,
                onValueChange = { newValue ->
                    settingsManager.settings.update { it.copy(internal = it.internal.copy(useStaging = newValue)) }
                    GlobalScope.launch {
                        manager.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
                    }
                },
                label = USE_STAGING_LABEL,
            )
        }
        BooleanPreference(
            value = settings.internal.showInstalledBuild,
            onValueChange = { newValue ->
                settingsManager.settings.update { it.copy(internal = it.internal.copy(showInstalledBuild = newValue)) }
            },
            label = i18n.tr(SHOW_INSTALLED_BUILD_LABEL_KEY),
        )
        // Stored separately from showInstalledBuild, so the two toggles can be set independently.
        BooleanPreference(
            value = settings.internal.showManuallyInstalledBuild,
            onValueChange = { newValue ->
                settingsManager.settings.update { it.copy(internal = it.internal.copy(showManuallyInstalledBuild = newValue)) }
            },
            label = i18n.tr(SHOW_MANUALLY_INSTALLED_BUILD_LABEL_KEY),
        )

        // Read here so that this field's paddings follow the real layout direction, unlike the
        // first field's fixed left-to-right values.
        val layoutDirection = LocalLayoutDirection.current
        Field(
            contentPadding = PaddingValues(
                DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                13.dp,
                DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                DefaultFieldPaddings.calculateBottomPadding(),
            ),
        ) {
            // Opens Screen.Kitchen through the navigator taken from the composition.
            LinkButton(
                text = i18n.tr(NAVIGATION_LINK_KEY),
                onClick = { navigator.navigate(Screen.Kitchen) },
            )
        }

        Field {
            LinkButton(
                text = i18n.tr(EVENT_LOG_LINK_KEY),
                onClick = {
                    GlobalScope.launch {
                        // Run on a coroutine so that the click handler returns immediately.
                        statisticsManager.openEventLog()
                    }
                },
            )
        }

        Field {
            LinkButton(
                text = i18n.tr(SEND_STATISTICS_LINK_KEY),
                onClick = {
                    GlobalScope.launch {
                        statisticsManager.forcedDumpJBAnalytics()
                        // The snackbar appears only after forcedDumpJBAnalytics completes; if that
                        // call throws, the coroutine ends before reaching this line.
                        snackbarManager.showSnackbar(SnackbarInfo.statisticsWasSent())
                    }
                },
            )
        }
    }
}
