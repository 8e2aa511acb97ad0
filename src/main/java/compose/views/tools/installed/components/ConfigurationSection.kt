/*
 * Builds the collapsible settings panel for one installed tool. It covers the tool's custom name,
 * where it is installed, the Windows-only run-as-admin switch, and, when the tool has an intellij
 * settings model, its heap size, data location and VM options. A shell script name field is shown
 * only for those tools or one other application type. Edits write into the tool's channel settings
 * or settings model and are saved in coroutines launched on the application manager. Every text
 * comes from one of two string tables that are built when the file loads, and most go through
 * i18n.tr.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import compose.components.LinkButton
import components.CopyToClipboardButton
import jewel.Input
import jewel.Label
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n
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

/**
 * Renders the section for a tool. Each child field receives the composition locals it needs as
 * plain arguments, so those helpers hold no lookups of their own.
 */
@Composable
fun ConfigurationSection(
    tool: ApplicationManagerModelLocalEntryModel,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // collectAsState turns the settings flow into State, so reading .value below recomposes the
    // section whenever the global settings change.
    val settingsDelegate = LocalSettingsManager.current.settings.collectAsState()

    val sectionLabel = i18n.tr(strings[1])

    // The section hands onExpand a generator, and that generator is logged as a toolSettings event
    // each time the section is expanded.
    CollapsibleSection(
        label = sectionLabel,
        onExpand = { generator ->
            statisticsManager.logger.logVararg(
                UI.toolSettings,
                ToolSettingsLogger(generator),
            )
        },
    ) {
        // These locals are read inside the content lambda because only the content's helpers use
        // them.
        val osIntegrationManager = LocalOsIntegration.current
        val applicationManager = LocalApplicationManager.current

        // The top padding is zero, while the start and end paddings come from DefaultFieldPaddings
        // resolved for left-to-right layout whatever the real layout direction is.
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

        // Groups the install location: a label and a file-manager link, a copy button, and the
        // display path underneath.
        Field(
            description = toolDescription(i18n),
            control = toolAction(tool, i18n),
            header = toolNotes(i18n, osIntegrationManager, tool),
            content = toolFooter(tool),
        )

        // The checkbox shows as checked only when the tool has settings and runAsAdmin is true, so
        // null settings show it unchecked.
        if (OS.isWindows) {
            BooleanPreference(
                label = i18n.tr(sectionStrings[12]),
                value = tool.settings?.runAsAdmin == true,
                onValueChange = runAsAdminChange(applicationManager, tool),
            )
        }

        // Everything in this block needs the intellij model. Tools without one skip the heap, data
        // location and VM options fields.
        tool.settingsModel.intellij?.let { intellijItemConfig ->
            val xmxStateValue = remember {
                // A missing xmx falls back to defaultXmx, so the field never starts blank for a
                // configured tool.
                val xmx = intellijItemConfig.xmx ?: intellijItemConfig.defaultXmx
                // remember has no key, so this text is computed once and later changes to the
                // config do not overwrite what the user is typing.
                mutableStateOf(normalizeXmx(xmx).toString())
            }
            // The field starts out valid and is re-checked on every keystroke in xmxField.
            val xmxValidState = remember { mutableStateOf(true) }
            // The hint shows the default heap in megabytes, so a defaultXmx of "2g" appears as
            // 2048.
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
            // Returning from the section's lambda here leaves out the shell script field and
            // nothing else, because it is the last field.
            return@CollapsibleSection
        }

        // The global switch decides both whether the header shows its hint and whether the name
        // input is disabled.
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

// The tool's name: a custom name replaces the feed's name and version; an empty one restores it.
private fun toolHeader(
    tool: ApplicationManagerModelLocalEntryModel,
    i18n: I18n,
    applicationManager: ApplicationManager,
): @Composable RowScope.() -> Unit = {
    var name by remember(tool.channelId) { mutableStateOf(tool.settings?.customName ?: "") }
    Input(
        text = name,
        label = i18n.tr(strings[2]),
        placeholder = tool.feedItem.nameAndVersion,
        onTextChange = { value ->
            name = value
            saveChannelSettings(applicationManager, tool) { copy(customName = value.ifEmpty { null }) }
        },
    )
}

/**
 * Explanatory text for the install-location field.
 */
private fun toolDescription(i18n: I18n): @Composable ColumnScope.() -> Unit = {
    SecondaryText(i18n.tr(sectionStrings[2]))
}

// Copies the install location.
private fun toolAction(tool: ApplicationManagerModelLocalEntryModel, i18n: I18n): @Composable RowScope.() -> Unit = {
    CopyToClipboardButton(tool.fullPath)
}

// The install location's label, and a link that shows it in the file manager.
private fun toolNotes(
    i18n: I18n,
    osIntegrationManager: OSIntegrationManager,
    tool: ApplicationManagerModelLocalEntryModel,
): @Composable ColumnScope.() -> Unit = {
    Label(i18n.tr(sectionStrings[3]))
    Link(
        text = i18n.tr(sectionStrings[5], osIntegrationManager.getFileManagerName()),
        onClick = { osIntegrationManager.openPath(tool.fullPath) },
    )
}

/**
 * The tool's path as displayed to the user, shown under the location field.
 */
private fun toolFooter(tool: ApplicationManagerModelLocalEntryModel): @Composable RowScope.() -> Unit = {
    SecondaryText(tool.displayPath)
}

// The maximum heap in megabytes; a valid value is saved as the tool's -Xmx.
private fun xmxField(
    i18n: I18n,
    xmxStateValue: MutableState<String>,
    xmxValidState: MutableState<Boolean>,
    intellijItemConfig: IntelliJModel,
    applicationManager: ApplicationManager,
    itemConfig: ApplicationManagerModelLocalEntryModel,
): @Composable RowScope.() -> Unit = {
    Input(
        text = xmxStateValue.value,
        label = i18n.tr(sectionStrings[6]),
        errorText = if (xmxValidState.value) null else i18n.tr(sectionStrings[7]),
        onTextChange = { value ->
            xmxStateValue.value = value
            val megabytes = value.toLongOrNull()
            xmxValidState.value = megabytes != null && megabytes > 0
            if (megabytes != null && megabytes > 0) {
                // intellijItemConfig is the object held in itemConfig.settingsModel, so the
                // settings model passed below already carries the new value. For example, "2048"
                // becomes "2048m".
                intellijItemConfig.xmx = "${megabytes}m"
                // The save runs as a coroutine on applicationManager, and every valid keystroke
                // starts its own save. Invalid text only sets the error and saves nothing.
                applicationManager.launch {
                    applicationManager.applySettingsModel(
                        itemConfig.feedItem.applicationType, itemConfig.channelId, itemConfig.settingsModel,
                    )
                }
            }
        },
    )
}

// Opens the tool's own VM options file.
private fun intellijActions(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    applicationManager: ApplicationManager,
    itemConfig: ApplicationManagerModelLocalEntryModel,
    osIntegrationManager: OSIntegrationManager,
): @Composable ColumnScope.() -> Unit = {
    LinkButton(
        text = i18n.tr(sectionStrings[8]),
        onClick = {
            statisticsManager.logger.log(UI.VMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
            applicationManager.launch {
                // The event is logged before this coroutine starts, so it is recorded whether or
                // not the file then opens.
                applicationManager.openUserVmOptionsFile(
                    itemConfig.feedItem.applicationType, itemConfig.channelId, osIntegrationManager,
                )
            }
        },
    )
}

/**
 * Help text placed under the VM options link.
 */
private fun intellijHelp(i18n: I18n): @Composable RowScope.() -> Unit = {
    SecondaryText(i18n.tr(sectionStrings[9]))
}

// The shell script's label, a help link, and while scripts are off, where to turn them on.
private fun shellScriptsHeader(
    enabled: Boolean,
    i18n: I18n,
    statisticsManager: StatisticsManager,
): @Composable ColumnScope.() -> Unit = {
    Label(i18n.tr(strings[3]))
    Link(
        text = i18n.tr(strings[4]),
        href = strings[5],
        external = true,
        onClick = {
            statisticsManager.logger.logVararg(UI.toolSettings) {
                // The link logs an OPEN action on the settings tab under the same toolSettings
                // counter that the section's expansion uses.
                action = FusEnums.UIAction.OPEN
                tab = FusEnums.UITab.SETTINGS
            }
        },
    )
    if (!enabled) {
        // This hint appears only while shell scripts are turned off globally, which is the same
        // state that disables the name input.
        SecondaryText(i18n.tr(sectionStrings[10]))
    }
}

// The tool's shell script name, saved in its channel settings; the scripts' folder is shown under it.
private fun shellScriptsBody(
    manageScriptsEnabled: Boolean,
    tool: ApplicationManagerModelLocalEntryModel,
    i18n: I18n,
    settingsDelegate: State<SelfSettings>,
    applicationManager: ApplicationManager,
): @Composable RowScope.() -> Unit = {
    var scriptName by remember(tool.channelId) { mutableStateOf(tool.settings?.shellScript ?: "") }
    Input(
        text = scriptName,
        label = i18n.tr(strings[0]),
        disabled = !manageScriptsEnabled,
        defaultMessage = settingsDelegate.value.shellScripts.location,
        onTextChange = { value ->
            scriptName = value
            saveChannelSettings(applicationManager, tool) { copy(shellScript = value.ifEmpty { null }) }
        },
    )
}

// Converts an -Xmx value (plain bytes or with a k, m or g suffix) to megabytes.
private fun normalizeXmx(xmx: String): Long {
    // A bare number is taken as bytes and divided down with integer division, so "1073741824"
    // gives 1024 and anything under 1 MiB gives 0.
    xmx.toLongOrNull()?.let { return it / 1048576 }
    return when {
        // Kilobytes are divided by 1024 and truncated, so "4096k" gives 4. Text that does not
        // parse after trimming the suffix gives 0.
        xmx.endsWith('k', ignoreCase = true) -> (xmx.trimEnd('k', 'K').toLongOrNull() ?: 0L) / 1024
        // Gigabytes are multiplied by 1024, so "2g" gives 2048.
        xmx.endsWith('g', ignoreCase = true) -> (xmx.trimEnd('g', 'G').toLongOrNull() ?: 0L) * 1024
        // trimEnd removes every trailing m, so both "512m" and "512M" give 512. Any other text
        // reaches the else branch and yields 0, because its parse already failed on the first
        // line.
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
    // Slots are filled in order across both blocks, with count running over the whole table.
    val result = arrayOfNulls<String>(size)
    var count = 0
    for ((data, initialLength, key) in listOf(
        Triple(firstData, firstLength, firstKey),
        Triple(secondData, secondLength, secondKey),
    )) {
        // Only the first chunk of a block has its length passed in. Every later chunk is preceded
        // by one character whose code is that chunk's length.
        var length = initialLength
        var start = 0
        while (true) {
            // For example, with firstLength 4 and ten characters of data, characters 0 to 3 are
            // decoded first. If character 4 has code 5, characters 5 to 9 come next, start reaches
            // 10 and the block ends.
            result[count++] = decodeString(key, data.substring(start, start + length), keys, shortMask)
            start += length
            if (start >= data.length) {
                break
            }
            // The length character is read here, and the increment below steps past it so that it
            // is not decoded as part of the chunk.
            length = data[start].code
            start++
        }
    }
    // The cast is unchecked because the array was created with nullable slots.
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Decodes one chunk using the block's key, the seven shared keys and the mask.
 */
private fun decodeString(key: Int, text: String, keys: IntArray, shortMask: Int): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // Only one-character chunks get this extra pass with shortMask, and it runs before the
        // main pass.
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (index in chars.indices) {
        // Each character is XORed with key XOR keys[index % 7], so the seven keys repeat every
        // seven characters. The same key is used for every chunk of a block.
        chars[index] = (chars[index].code xor (key xor keys[index % 7])).toChar()
    }
    // intern() returns the pooled instance, so equal decoded texts share a single String object.
    return String(chars).intern()
}
