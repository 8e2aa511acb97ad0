/*
 * Shortcuts pick out each kind of account provider from the manager's provider list.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.SelfSettings

/**
 * single() throws unless exactly one provider of this type is registered.
 */
inline val AccountManager.jba get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

inline val AccountManager.enterprise get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()

inline val AccountManager.space get() = providers.filterIsInstance<SpaceAccountProvider>().single()

/**
 * Reads the active id from the JetBrains Account provider.
 */
val SelfSettings.activeAccountId: String get() = jba.active
