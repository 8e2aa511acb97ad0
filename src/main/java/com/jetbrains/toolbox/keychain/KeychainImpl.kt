/*
 * Implements Keychain on top of a KeychainBackend, passing every read and write through one
 * ReentrantLock so this object never makes two backend calls at once. Writes log failures at error
 * level and return nothing. Reads log failures at info level and return null, so a caller cannot
 * tell a failure from an absent entry. fetchFromKeychain also brackets the locked read with
 * WindowsKeychainFixer calls, and the second call happens only when there is no current
 * ApplicationHandler.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Keychain
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class KeychainImpl(private val keyring: KeychainBackend) : Keychain {
    /**
     * Captured once at construction from the backend's name.
     */
    override val backend: String = keyring.name

    private val myLock = ReentrantLock()

    override fun writeToKeychain(key: String, secret: String, service: String) {
        myLock.withLock {
            try {
                keyring.setPassword(service, key, secret)
            } catch (t: Throwable) {
                Logger.error(t, stringTable[3] + key + stringTable[0])
            }
        }
    }

    override fun fetchFromKeychain(key: String, service: String): String? {
        // Called before the lock is taken, and its result is not used.
        WindowsKeychainFixer.getHandlers()
        val password = myLock.withLock {
            try {
                keyring.getPassword(service, key)
            } catch (t: Throwable) {
                Logger.info(t, stringTable[1] + key + stringTable[2] + t.message)
                null
            }
        }
        // Checked after the lock is released. The array holds 3 null handlers, and password is
        // returned whichever branch runs.
        if (ApplicationHandler.current() == null) {
            WindowsKeychainFixer.setHandlers(arrayOfNulls<ApplicationHandler>(3))
        }
        return password
    }

    private companion object {
        // Strings are kept XOR-encoded in length-prefixed blocks and decoded on class load
        private val stringTable: Array<String> = ArrayList<String>(10).apply {
            decodeBlock("", 12, 24, this)
            decodeBlock("", 3, 40, this)
        }.toTypedArray()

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

        /**
         * Each char is XORed with key xor a mask that cycles over seven values by index. A
         * one-char entry is first XORed with 0x21, and each result is interned.
         */
        private fun decodeEntry(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 74
                    1 -> 22
                    2 -> 98
                    3 -> 13
                    4 -> 52
                    5 -> 13
                    else -> 33
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
