/*
 * Exception type that carries only a caller-supplied message.
 */
package com.jetbrains.toolbox

internal class InvalidCodeException(message: String) : kotlin.Exception(message)
