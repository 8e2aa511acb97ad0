/*
 * Base runtime exception of the reporting model, carrying a message and optional cause, plus a
 * companion-level lastMessage shared by all subclasses.
 */
package com.jetbrains.fus.reporting.model.exceptions

open class FusReportingException(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    companion object {
        var lastMessage: String? = null

        /**
         * Runs once during companion initialization, so lastMessage is non-null afterwards.
         */
        init {
            if (lastMessage == null) {
                lastMessage = ""
            }
        }
    }
}
