package compose.views.settings.components

/** Static flag of the obfuscated build; false by default. */
@JvmField
var controlFlowFlagValue: Boolean = false

internal fun controlFlowFlag(): Boolean = controlFlowFlagValue
