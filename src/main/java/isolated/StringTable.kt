/*
 * A top-level read-only reference to an array of strings, initialised empty.
 */
package isolated

val stringTable: Array<String> = emptyArray()
