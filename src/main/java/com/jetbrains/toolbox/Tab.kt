/*
 * A serializable enum of three tabs: Tools, Projects and Services.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
enum class Tab {
    Tools,
    Projects,
    Services
}
