/*
 * Turns failures into a thrown ResultException. wrapError rethrows anything its action throws,
 * with a prefixed message. The errorResult overloads build the exception and attach the causes as
 * suppressed; none of them return normally.
 */
package com.jetbrains.toolbox

import kotlin.DeprecationLevel

inline fun <T> wrapError(errorMessagePrefix: String, action: () -> T): T = try {
  action()
} catch (e: Throwable) {
  // Throwable also catches Errors, and the original stays attached as suppressed.
  errorResult("""$errorMessagePrefix${strings[7]}${e.message}""", e)
}

@Throws(ResultException::class)
fun errorResult(message: String, suppressed: Throwable): Nothing = kotlin.run {
  throw ResultException(message, suppressed)
}

@Throws(ResultException::class)
fun errorResult(message: String, suppressed: List<Throwable> = emptyList()): Nothing = kotlin.run {
  throw ResultException(message).apply { suppressed.forEach { addSuppressed(it) } }
}

@Throws(ResultException::class)
@Deprecated(
  "Please update the user code to avoid this function call",
  level = DeprecationLevel.WARNING
)
fun errorResult(suppressed: List<Throwable>): Nothing {
  if (suppressed.isEmpty()) {
    errorResult(strings[5])
  }
  if (suppressed.size == 1) {
    val throwable = suppressed.first()
    // A cause with no message falls back to a text made from its class name.
    errorResult(throwable.message ?: (strings[1] + throwable.javaClass.name), throwable)
  }
  // Null messages are dropped from the joined text, but every cause is still attached.
  val joinToString = suppressed.mapNotNull { it.message }.joinToString(strings[2])
  errorResult(joinToString, suppressed)
}
