package jewel

/** Static flag of the obfuscated build; null by default. */
@JvmField
var flowGuardFlag: Any? = null

fun flowGuard(): Any? = flowGuardFlag
