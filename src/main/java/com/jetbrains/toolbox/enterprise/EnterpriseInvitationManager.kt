/*
 * Exposes a slot holding a suggested machine config of the type the config manager accepts.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Slot

interface EnterpriseInvitationManager {
    val candidateUserConfig: Slot<ToolboxEnterpriseMachineConfigSuggestion>
}
