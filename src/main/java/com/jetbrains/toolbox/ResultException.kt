/*
 * Exception carrying a message and, optionally, the throwable that caused it.
 */
package com.jetbrains.toolbox

class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)
