/*
 * Returns true while the given progress has not yet finished.
 */
package com.jetbrains.toolbox

internal class ActionProgressAwaitFinish2() {
  suspend operator fun invoke(progress: ProgressState) : Boolean = !progress.isFinished
}
