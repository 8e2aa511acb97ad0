/*
 * Holds a tool's name, application type and channel with a remove flag and UI generator; equality
 * is by field values.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums

data class ToolUninstallInfo(
    val name: String,
    val applicationType: String,
    val channelId: String,
    val remove: Boolean = false,
    val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE,
)
