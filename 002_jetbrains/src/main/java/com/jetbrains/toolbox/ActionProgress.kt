package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

class ActionProgress(private val states: Flow<ProgressState>) {

    // Suspends until a finished state is emitted.
    suspend fun awaitFinish() {
        states.dropWhile { state -> !state.isFinished }.first()
    }

    // Suspends until the operation is both canceled and finished, then runs the handler.
    suspend fun onCanceled(block: suspend () -> Unit) {
        states.dropWhile { state -> !state.isCanceled || !state.isFinished }.first()
        block()
    }
}
