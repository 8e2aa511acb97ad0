package com.jetbrains.toolbox

/**
 * Tells which application types the application model shows.
 */
abstract class ApplicationFilter {
    abstract fun accept(applicationType: String): Boolean
}
