/*
 * Returns a suspending action that cancels the captured ActionProgress only when it is invoked, so
 * building it cancels nothing.
 */
package com.jetbrains.toolbox

fun updateAllInstalledApplicationsLambda(subLifetime: ActionProgress): suspend () -> Unit = {
    subLifetime.cancel()
}
