/*
 * Keeps two public mutable untyped values, exposed as static JVM fields, along with functions that
 * simply read them.
 */
package views

@JvmField
var isXmlCallFlag: Any? = null

@JvmField
var currentTokenFlag: Any? = null

fun isXmlCall(): Any? = isXmlCallFlag

fun readCurrentToken(): Any? = currentTokenFlag
