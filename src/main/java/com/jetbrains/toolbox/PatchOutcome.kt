/*
 * Possible results of applying patches, from none available to success.
 */
package com.jetbrains.toolbox

enum class PatchOutcome {
    NO_PATCHES,
    FAILED_DOWNLOAD,
    FAILED,
    SUCCEEDED,
}
