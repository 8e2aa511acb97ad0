package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

/** An installed tool that a project can be cloned with. */
data class ToolEntryForCloning(val applicationIdAndChannel: ApplicationIdAndChannel, val name: String)
