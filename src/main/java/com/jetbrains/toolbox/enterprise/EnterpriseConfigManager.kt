/*
 * Exposes a coroutine scope that publishes the machine config as a state flow, plus suspending
 * calls to accept a suggestion or leave.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface EnterpriseConfigManager : CoroutineScope {
    val configPath: File?
    val solidConfig: StateFlow<TbeMachineConfig?>
    /**
     * Takes the same suggestion type that the invitation manager's slot holds.
     */
    suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion)
    suspend fun leaveOrganization()
    val hasAdminLevelConfig: Boolean
}
