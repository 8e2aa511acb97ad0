/*
 * Three display durations for an in-app notification, from Short to Indefinite.
 */
package com.jetbrains.toolbox

enum class InAppNotificationDuration {
    Short,
    Long,
    Indefinite
}
