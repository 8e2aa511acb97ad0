package com.jetbrains.toolbox

/**
 * How an update filter takes a remote build: as an update, as an update the user skipped, or not at all.
 */
enum class AcceptionLevels {
    ACCEPTED,
    DECLINED,
    SKIPPED,
}
