package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * Tabs of the main page.
 */
@Serializable
enum class Tab {
    Tools,
    Projects,
    Services
}
