/*
 * Stages at which feed-declared install steps run; InstallStepsRunner picks each stage's step
 * list.
 */
package com.jetbrains.toolbox

enum class InstallStage {
    POST_INSTALL,
    BEFORE_UNINSTALL,
}
