/*
 * Returns false only when the progress is both canceled and finished.
 */
package com.jetbrains.toolbox

internal class ActionProgressOnCanceled2() {
  suspend operator fun invoke(progress: ProgressState) : Boolean = !progress.isCanceled || !progress.isFinished
}
