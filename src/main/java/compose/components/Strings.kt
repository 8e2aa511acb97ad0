/*
 * Returns default when the receiver is null or empty, otherwise the receiver.
 */
package compose.components

fun String?.ifNullOrEmpty(default: String): String = if (isNullOrEmpty()) default else this
