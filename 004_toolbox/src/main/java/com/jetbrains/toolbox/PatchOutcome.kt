package com.jetbrains.toolbox

/**
 * How an install by patches ended; any outcome but [SUCCEEDED] falls back to a full install.
 */
enum class PatchOutcome {
    NO_PATCHES,
    FAILED_DOWNLOAD,
    FAILED,
    SUCCEEDED,
}
