/*
 * Logs any uncaught coroutine exception together with the coroutine context it came from.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineExceptionHandler
import org.tinylog.kotlin.Logger

val loggingCoroutineExceptionHandler = CoroutineExceptionHandler { context, e ->
    Logger.error(e, "Uncaught error in $context")
}
