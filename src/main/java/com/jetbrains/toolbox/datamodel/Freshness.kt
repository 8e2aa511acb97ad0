/*
 * Serializable freshness stages, each with a day count: 30 for Unseen, 7 for Explored and 0 for
 * Installed.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class Freshness(val days: Int) {
    Unseen(30),
    Explored(7),
    Installed(0)
}
