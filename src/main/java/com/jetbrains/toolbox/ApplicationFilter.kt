/*
 * Predicate over application type strings; each subclass decides which types to accept.
 */
package com.jetbrains.toolbox

abstract class ApplicationFilter {
    abstract fun accept(applicationType: String): Boolean
}
