/*
 * A global mutable flag, exposed to Java as a plain static field, and a getter that returns its
 * current value.
 */
package compose.views.settings.components

@JvmField
var controlFlowFlagValue: Boolean = false

internal fun controlFlowFlag(): Boolean = controlFlowFlagValue
