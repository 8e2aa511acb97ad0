/*
 * Three outcome values: accepted, declined or skipped.
 */
package com.jetbrains.toolbox

enum class AcceptionLevels {
    ACCEPTED,
    DECLINED,
    SKIPPED,
}
