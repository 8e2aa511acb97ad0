package jewel

/**
 * A global mutable value of any type, exposed to Java as a plain static field, with a getter.
 */
@JvmField
var flowGuardFlag: Any? = null

fun flowGuard(): Any? = flowGuardFlag
