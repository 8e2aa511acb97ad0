/*
 * An open base class that only holds an identifier string for an analytics group.
 */
package com.jetbrains.toolbox.analytics

open class Group(val id: String)
