/*
 * Reads and writes a single password in the Windows credential store through the CredAdvapi32
 * bindings, keyed only by the account name. getPasswordDeprecated reads the entry, copies its blob
 * into a UTF-8 string and frees the native buffer. setPasswordDeprecated either deletes the entry
 * for an empty password or builds a CREDENTIAL with buildCred and writes it. Reading, writing and
 * deleting all pass type 1, so an entry written here is the one read back. Log text comes from a
 * string table the companion decodes when the class loads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger

@Deprecated("Used for token fix on win")
class DeprecatedWindowsKeychainBackend {

    fun getPasswordDeprecated(service: String, account: String): String? {
        val cred = PCREDENTIAL()
        return try {
            // A false return is an ordinary miss: the Windows last-error text is logged at debug
            // level and null is returned, and the finally block still runs with nothing to free.
            if (!CredAdvapi32.INSTANCE.CredRead(account, 1, 0, cred)) {
                Logger.debug(stringTable[5] + account + stringTable[6] + Kernel32Util.getLastErrorMessage())
                return null
            }

            // After a successful CredRead, cred.credential is filled. The blob is copied into a
            // JVM array before finally frees the native memory, and a null blob reads as an empty
            // string.
            val credential = CREDENTIAL(cred.credential!!)
            val credentialBlob = credential.CredentialBlob?.getByteArray(
                0,
                credential.CredentialBlobSize
            ) ?: ByteArray(0)
            return credentialBlob.toString(Charsets.UTF_8)
        } catch (error: Throwable) {
            Logger.error(error)
            null
        } finally {
            // Runs on success, miss and exception alike, and frees only a buffer that CredRead
            // allocated.
            cred.credential?.let {
                CredAdvapi32.INSTANCE.CredFree(
                    it
                )
            }
        }
    }

    fun setPasswordDeprecated(service: String, account: String, password: String) {
        val key = account

        // An empty password deletes the entry instead of storing an empty blob. Any throwable is
        // caught, and the method returns either way.
        if (password.isEmpty()) {
            try {
                CredAdvapi32.INSTANCE.CredDelete(key, 1, 0)
            } catch (ignored: Throwable) {
            }
            return
        }

        val credentialBlob = password.toByteArray(Charsets.UTF_8)
        // Target name and user name are both the account, which is the same name CredRead looks
        // up.
        val cred = buildCred(key, account, credentialBlob)
        try {
            // A thrown error is swallowed, so the caller gets no signal whether the write
            // happened.
            CredAdvapi32.INSTANCE.CredWrite(cred, 0)
        } catch (ignored: Throwable) {
        }
    }

    private fun buildCred(targetName: String, userName: String, credentialBlob: ByteArray): CREDENTIAL {
        val cred = CREDENTIAL()
        cred.Flags = 0
        cred.Type = 1
        cred.TargetName = WString(targetName)
        cred.CredentialBlobSize = credentialBlob.size
        cred.CredentialBlob = byteArrayPointer(credentialBlob)
        cred.Persist = 2
        cred.UserName = WString(userName)
        return cred
    }

    private companion object {
        // Strings are kept XOR-encoded in length-prefixed blocks and decoded on class load
        private val stringTable: Array<String> = ArrayList<String>(8).apply {
            decodeBlock("", 7, 56, this)
            decodeBlock("", 2, 49, this)
        }.toTypedArray()

        /**
         * Splits encoded into consecutive entries. The first entry is firstLength chars long, and
         * each later entry is preceded by one char whose code gives its length, until start
         * reaches the end.
         */
        private fun decodeBlock(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                out.add(decodeEntry(key, encoded.substring(start, start + length)))
                start += length
                if (start >= encoded.length) return
                length = encoded[start].code
                start++
            }
        }

        private fun decodeEntry(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            for (index in chars.indices) {
                // Each char is XORed with key xor a mask chosen by index modulo 7, so index 7
                // reuses the mask of index 0. A one-char entry gets an extra XOR first.
                val mask = when (index % 7) {
                    0 -> 80
                    1 -> 2
                    2 -> 75
                    3 -> 87
                    4 -> 79
                    5 -> 36
                    else -> 38
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
