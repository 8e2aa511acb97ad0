/*
 * Exception that keeps a UrlError and uses its text as the message.
 */
package com.jetbrains.toolbox

internal class InvalidUrlException(val error: UrlError) : kotlin.Exception(error.text)
