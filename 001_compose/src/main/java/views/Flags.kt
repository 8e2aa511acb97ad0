package views

/** Static flags of the obfuscated build; null by default. */
@JvmField
var isXmlCallFlag: Any? = null

@JvmField
var currentTokenFlag: Any? = null

fun isXmlCall(): Any? = isXmlCallFlag

fun readCurrentToken(): Any? = currentTokenFlag
