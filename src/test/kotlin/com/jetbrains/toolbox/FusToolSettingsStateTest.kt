package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import kotlin.test.Test
import kotlin.test.assertEquals

class FusToolSettingsStateTest {
    @Test
    fun `a tool-settings state records its field, the state in lower case and the amount only where given`() {
        val withAmount = FusFieldDescriptions.ToolSettings()
            .apply(toolSettingsBuilder(FusEnums.ToolSettingsField.RENAME_USAGES, true, 3))
        val withoutAmount = FusFieldDescriptions.ToolSettings()
            .apply(toolSettingsBuilder(FusEnums.ToolSettingsField.EAP_ENABLED, false, null))

        assertEquals(mapOf("field" to "RENAME_USAGES", "state" to "enabled", "amount" to 3), withAmount.data())
        assertEquals(mapOf("field" to "EAP_ENABLED", "state" to "disabled"), withoutAmount.data())
    }
}
