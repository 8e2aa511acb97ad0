package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineExceptionHandler
import org.tinylog.kotlin.Logger

/**
 * Logs what a coroutine of a service's scope throws and nobody catches.
 */
val loggingCoroutineExceptionHandler = CoroutineExceptionHandler { context, e ->
    Logger.error(e, "Uncaught error in $context")
}
