/*
 * Adds the client's Toolbox version, OS, OS version and CPU architecture to an OkHttp URL builder
 * as query parameters, whose names are decoded from a string table when the file loads.
 */
@file:JvmName("EnterpriseSettingsRequestKt")

package com.jetbrains.toolbox.enterprise

import okhttp3.HttpUrl

/**
 * Only these four fields are sent, never the request's tools.
 */
fun HttpUrl.Builder.addEnterpriseSettingsRequest(req: EnterpriseSettingsRequest = EnterpriseSettingsRequest(tools = emptyList())): HttpUrl.Builder {
	return this
		.addQueryParameter(encodedStrings[4], req.toolboxVersion)
		.addQueryParameter(encodedStrings[2], req.os)
		.addQueryParameter(encodedStrings[3], req.osVersion)
		.addQueryParameter(encodedStrings[5], req.arch)
}

private val encodedStringsInit = arrayOf(
	"t4hI",
	"-,\$t",
	"-f6;\$B:\\m",
	"yDmi",
	"3.*/6f",
	"{5:;8",
)

// Query parameter names, decoded once when the file is loaded
private val encodedStrings: Array<String> =
	Array(encodedStringsInit.size) { xorToString(39, toXorChars(encodedStringsInit[it])) }

/**
 * A one-character string gets an extra XOR with 67 before decoding.
 */
private fun toXorChars(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 67).toChar() }
/**
 * Each character is XORed with 39 and a key picked by its index modulo 7, so the keys repeat every
 * seven characters.
 */
private fun xorToString(i: Int, cs: CharArray) =
	String(CharArray(cs.size) { index ->
		(cs[index].code xor (i xor when (index % 7) {
			0 -> 79
			1 -> 29
			2 -> 93
			3 -> 126
			4 -> 91
			5 -> 24
			else -> 67
		})).toChar()
	}).intern()
