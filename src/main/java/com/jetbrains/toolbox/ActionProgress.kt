package com.jetbrains.toolbox

import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class ActionProgress(val id: Int, private val states: MutableStateFlow<ProgressState>) : Closeable {

    enum class ProgressType {
        NORMAL,
        HIDDEN,
        INDETERMINATE,
        INFERIOR
    }

    val state: StateFlow<ProgressState> = states.asStateFlow()

    private val steps = MutableStateFlow(0L)

    // Steps done of the current stage; [reset] starts a new stage at 0.
    val currentStep: StateFlow<Long> = steps.asStateFlow()

    // Starts a new stage; a cancel or an error stands.
    fun reset(type: ProgressType, totalSteps: Long, title: String, cancelable: Boolean = true) {
        steps.value = 0L
        states.update { it.copy(title = title, type = type, totalSteps = totalSteps, isCancelable = cancelable) }
    }

    fun update(title: String, cancelable: Boolean = state.value.isCancelable) {
        states.update { it.copy(title = title, isCancelable = cancelable) }
    }

    fun advance(count: Long) {
        steps.update { it + count }
    }

    fun error(message: String) {
        states.update { it.copy(error = message) }
    }

    fun cancel() {
        states.update { it.copy(isCanceled = true) }
    }

    override fun close() {
        states.update { it.copy(isFinished = true) }
    }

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
