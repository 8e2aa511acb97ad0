package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * How new a tool is to the user; [days] is how long a tool stays fresh in this state.
 * A state can only be replaced by one with fewer days (see [FreshnessPeriod.canBeUpgradedTo]).
 */
@Serializable
enum class Freshness(val days: Int) {
    Unseen(30),
    Explored(7),
    Installed(0)
}
