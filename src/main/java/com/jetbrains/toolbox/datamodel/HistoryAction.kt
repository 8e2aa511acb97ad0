/*
 * Serializable enumeration of the four version actions: Install, Update, Rollback and Downgrade.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class HistoryAction {
    Install,
    Update,
    Rollback,
    Downgrade
}
