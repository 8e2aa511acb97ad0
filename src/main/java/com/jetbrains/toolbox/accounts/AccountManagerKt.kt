/*
 * Shortcut properties fetch the one provider of a given type from an AccountManager's providers,
 * and read the active account id from settings.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.SelfSettings

/**
 * single() throws unless exactly one provider of this type is present; the same holds for the two
 * getters below.
 */
inline val AccountManager.jba: JetBrainsAccountProvider
  get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

inline val AccountManager.space: SpaceAccountProvider
  get() = providers.filterIsInstance<SpaceAccountProvider>().single()

inline val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
  get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()

inline val SelfSettings.activeAccountId: String
  get() = jba.active
