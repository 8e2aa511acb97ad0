/*
 * Holds an application id-and-channel together with a name, compared by value as a data class.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

data class ToolEntryForCloning(val applicationIdAndChannel: ApplicationIdAndChannel, val name: String)
