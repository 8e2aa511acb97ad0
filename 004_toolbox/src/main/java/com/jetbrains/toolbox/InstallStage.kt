package com.jetbrains.toolbox

/**
 * The stage whose additional steps a handler processes: a feed item's post_install and before_uninstall actions.
 */
enum class InstallStage {
    POST_INSTALL,
    BEFORE_UNINSTALL,
}
