/*
 * Builds a callback that writes one tool setting's field, its on/off state and an optional amount
 * into a usage-statistics record.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class AddToolSettingsStateLambda(
    private val settingsField: FusEnums.ToolSettingsField,
    private val state: Boolean,
    private val amount: Int?,
) : Function1<FusFieldDescriptions.ToolSettings, Unit> {
    override fun invoke(settings: FusFieldDescriptions.ToolSettings) {
        settings.field = settingsField
        settings.state = FusEnums.State.of(this@AddToolSettingsStateLambda.state)

        // A null amount leaves the record's amount field as it was instead of writing null into
        // it.
        amount?.let {
            settings.amount = it
        }
    }
}

internal fun toolSettingsBuilder(
    settingsField: FusEnums.ToolSettingsField,
    state: Boolean,
    amount: Int?,
): (FusFieldDescriptions.ToolSettings) -> Unit = AddToolSettingsStateLambda(settingsField, state, amount)
