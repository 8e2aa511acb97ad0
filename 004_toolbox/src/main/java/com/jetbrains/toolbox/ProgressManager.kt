package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow

class ProgressManager {
    private val myNextId = AtomicInteger()

    fun createProgress(title: String, type: ActionProgress.ProgressType, cancelable: Boolean = false): ActionProgress =
        ActionProgress(
            myNextId.incrementAndGet(),
            MutableStateFlow(ProgressState(title, type, 0L, isCancelable = cancelable)),
        )
}
