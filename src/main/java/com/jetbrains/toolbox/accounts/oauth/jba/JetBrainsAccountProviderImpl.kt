/*
 * Turns a secure token's ID token into a JetBrainsAccountOIDCToken by splitting it on dots and
 * reading only the middle part as base64url-encoded JSON through jsonx. A token without exactly
 * three parts is rejected with AuthorizationRejectionException, whose message comes from
 * OIDC_STRINGS. That table is filled once by decodeOidcStrings, which cuts the encoded block into
 * chunks and passes each one through prepareOidcChars and then decodeOidcChars.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.datamodel.jsonx

import java.util.Base64

// String table, decoded once when the file class is loaded
private val OIDC_STRINGS: Array<String> = decodeOidcStrings()

// One encoded block of length-prefixed chunks; the first chunk length is fixed
private fun decodeOidcStrings(): Array<String> {
	val strings = arrayOfNulls<String>(3)
	var index = 0
	val encoded = ""
	val length = encoded.length
	var chunkLength = '\u001b'.code
	var offset = -1
	while (true) {
		offset++
		strings[index++] = decodeOidcChars(44, prepareOidcChars(encoded.substring(offset, offset + chunkLength)))
		offset += chunkLength
		if (offset >= length) {
			break
		}
		chunkLength = encoded[offset].code
	}
	@Suppress("UNCHECKED_CAST")
	return strings as Array<String>
}

private fun prepareOidcChars(value: String): CharArray {
	val chars = value.toCharArray()
	if (chars.size < 2) {
		chars[0] = (chars[0].code xor 0x5c).toChar()
	}
	return chars
}

private fun decodeOidcChars(key: Int, chars: CharArray): String {
	for (i in chars.indices) {
		val mask = when (i % 7) {
			0 -> 110
			1 -> 15
			2 -> 41
			3 -> 120
			4 -> 36
			5 -> 22
			else -> 92
		}
		// Each char is XORed with key XOR a mask picked by its position modulo 7, so applying the
		// same pass twice restores the input.
		chars[i] = (chars[i].code xor (key xor mask)).toChar()
	}
	return String(chars).intern()
}

internal fun JetBrainsAccountSecureToken.parseOIDCToken(): JetBrainsAccountOIDCToken {
	val parts = idToken.split('.')
	if (parts.size != 3) throw AuthorizationRejectionException(OIDC_STRINGS[2])
	// Java's URL decoder does not require trailing padding, which unpadded token parts rely on,
	// and it throws on characters outside the URL-safe alphabet; Kotlin's String(ByteArray) reads
	// the bytes as UTF-8.
	return jsonx.decodeFromString(
		JetBrainsAccountOIDCToken.serializer(),
		String(Base64.getUrlDecoder().decode(parts[1])),
	)
}
