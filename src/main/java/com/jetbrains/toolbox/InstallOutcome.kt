/*
 * The three results an install can report: already present, failed, or succeeded.
 */
package com.jetbrains.toolbox

enum class InstallOutcome {
    ALREADY_HERE,
    FAILED,
    SUCCEEDED,
}
