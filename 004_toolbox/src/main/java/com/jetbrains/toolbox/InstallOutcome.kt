package com.jetbrains.toolbox

/**
 * How an install ended: the item was already in place, or it was installed, or it failed.
 */
enum class InstallOutcome {
    ALREADY_HERE,
    FAILED,
    SUCCEEDED,
}
