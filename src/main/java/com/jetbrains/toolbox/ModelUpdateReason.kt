/*
 * Lists the triggers for an explicit model rebuild; ModelUpdater only logs the value.
 */
package com.jetbrains.toolbox

enum class ModelUpdateReason {
    CONFIG_CHANGED,
    USER_REQUEST,
    LOGGED_IN,
    INSTALL_VIA_LINK,
    WINDOW_SHOWN,
    SCHEDULED_UPDATE,
    SETTINGS_CHANGED
}
