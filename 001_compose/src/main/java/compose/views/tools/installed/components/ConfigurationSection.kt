package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus.Counters.UI

import compose.components.decorations.SecondaryText
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.PathInput
import compose.components.form.DefaultFieldPaddings

import jewel.unit

// Encoded string table of this file.
private val strings: Array<String> = decodeStrings(
    6,
    "", 4, 36,
    "", 23, 55,
    intArrayOf(45, 19, 69, 45, 63, 69, 47),
    0x2f,
)

// Encoded string table of the section content.
private val sectionStrings: Array<String> = decodeStrings(
    13,
    "", 33, 127,
    "", 41, 29,
    intArrayOf(25, 94, 30, 100, 43, 38, 43),
    0x2b,
)

@Composable
fun ConfigurationSection(
    tool: ApplicationManagerModelLocalEntryModel,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val settingsDelegate = LocalSettingsManager.current.settings.collectAsState()

    val sectionLabel = i18n.tr(strings[1])

    CollapsibleSection(
        label = sectionLabel,
        onExpand = { generator ->
            statisticsManager.logger.logVararg(
                UI.toolSettings,
                ToolSettingsLogger(generator),
            )
        },
    ) {
        val osIntegrationManager = LocalOsIntegration.current
        val applicationManager = LocalApplicationManager.current

        Field(
            contentPadding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 0.unit,
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = DefaultFieldPaddings.calculateBottomPadding(),
            ),
            content = toolHeader(
                tool = tool,
                i18n = i18n,
                applicationManager = applicationManager,
            ),
        )

        Field(
            description = toolDescription(i18n),
            control = toolAction(tool, i18n),
            header = toolNotes(i18n, osIntegrationManager, tool),
            content = toolFooter(tool),
        )

        if (OS.isWindows) {
            BooleanPreference(
                label = i18n.tr(sectionStrings[12]),
                value = tool.settings?.runAsAdmin == true,
                onValueChange = runAsAdminChange(applicationManager, tool),
            )
        }

        tool.settingsModel.intellij?.let { intellijItemConfig ->
            val xmxStateValue = remember {
                val xmx = intellijItemConfig.xmx ?: intellijItemConfig.defaultXmx
                mutableStateOf(normalizeXmx(xmx).toString())
            }
            val xmxValidState = remember { mutableStateOf(true) }
            val xmxHint = i18n.tr(sectionStrings[11], normalizeXmx(intellijItemConfig.defaultXmx))

            Field(
                description = { SecondaryText(xmxHint) },
                content = xmxField(
                    i18n = i18n,
                    xmxStateValue = xmxStateValue,
                    xmxValidState = xmxValidState,
                    intellijItemConfig = intellijItemConfig,
                    applicationManager = applicationManager,
                    itemConfig = tool,
                ),
            )

            PathInput(
                value = intellijItemConfig.dataLocation,
                onValueChange = dataLocationChange(applicationManager, tool, intellijItemConfig),
                label = i18n.tr(sectionStrings[4]),
                hint = i18n.tr(sectionStrings[0]),
            )

            Field(
                header = intellijActions(
                    i18n = i18n,
                    statisticsManager = statisticsManager,
                    applicationManager = applicationManager,
                    itemConfig = tool,
                    osIntegrationManager = osIntegrationManager,
                ),
                content = intellijHelp(i18n),
            )
        }

        // Shell scripts are only offered for IntelliJ-based tools and one other application type
        if (tool.settingsModel.intellij == null && tool.feedItem.applicationType != sectionStrings[1]) {
            return@CollapsibleSection
        }

        val shellScriptsEnabled = settingsDelegate.value.shellScripts.enabled
        Field(
            header = shellScriptsHeader(shellScriptsEnabled, i18n, statisticsManager),
            content = shellScriptsBody(
                manageScriptsEnabled = shellScriptsEnabled,
                tool = tool,
                i18n = i18n,
                settingsDelegate = settingsDelegate,
                applicationManager = applicationManager,
            ),
        )
    }
}

// Converts an -Xmx value (plain bytes or with a k, m or g suffix) to megabytes.
private fun normalizeXmx(xmx: String): Long {
    xmx.toLongOrNull()?.let { return it / 1048576 }
    return when {
        xmx.endsWith('k', ignoreCase = true) -> (xmx.trimEnd('k', 'K').toLongOrNull() ?: 0L) / 1024
        xmx.endsWith('g', ignoreCase = true) -> (xmx.trimEnd('g', 'G').toLongOrNull() ?: 0L) * 1024
        xmx.endsWith('m', ignoreCase = true) -> xmx.trimEnd('m', 'M').toLongOrNull() ?: 0L
        else -> xmx.toLongOrNull() ?: 0L
    }
}

// Splits two encoded blocks into length-prefixed chunks and decodes each chunk.
private fun decodeStrings(
    size: Int,
    firstData: String,
    firstLength: Int,
    firstKey: Int,
    secondData: String,
    secondLength: Int,
    secondKey: Int,
    keys: IntArray,
    shortMask: Int,
): Array<String> {
    val result = arrayOfNulls<String>(size)
    var count = 0
    for ((data, initialLength, key) in listOf(
        Triple(firstData, firstLength, firstKey),
        Triple(secondData, secondLength, secondKey),
    )) {
        var length = initialLength
        var start = 0
        while (true) {
            result[count++] = decodeString(key, data.substring(start, start + length), keys, shortMask)
            start += length
            if (start >= data.length) {
                break
            }
            length = data[start].code
            start++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun decodeString(key: Int, text: String, keys: IntArray, shortMask: Int): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor keys[index % 7])).toChar()
    }
    return String(chars).intern()
}
