package compose.components

/** This string, or [default] when it is null or empty. */
fun String?.ifNullOrEmpty(default: String): String = if (isNullOrEmpty()) default else this
