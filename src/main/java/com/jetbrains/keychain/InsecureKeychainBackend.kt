/*
 * Stores keychain entries in one AES-encrypted JSON file, keyed first by service and then by
 * account. Each get and set creates the file if it is absent and derives a key with PBKDF2 from
 * the user name. It then decrypts the whole file and writes it back re-encrypted. Any decryption
 * failure blanks the file and continues with an empty object, so unreadable contents are dropped
 * rather than reported.
 */
package com.jetbrains.keychain

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

class InsecureKeychainBackend(private val secureSettingsFile: File) : KeychainBackend {
  private val logger = LoggerFactory.getLogger(InsecureKeychainBackend::class.java)

  override val isAvailable: Boolean = true
  override val name: String = "linux-fallback"

  override fun getPassword(service: String, account: String): String? {
    try {
      // createNewFile does nothing when the file already exists; a new, empty file goes down the
      // reset path in decryptSecureSettings and decrypts to an empty object.
      secureSettingsFile.createNewFile()
      val password = getPasswordBytes()
      val secureSettings = decryptSecureSettings(password, secureSettingsFile.readBytes())
      // A missing service, a missing account or a JSON null value gives null; a non-primitive
      // value throws and is caught below, which also gives null.
      val value = secureSettings[service]?.toObject()?.get(account)?.jsonPrimitive?.contentOrNull
      // Writing back even on a read turns a freshly created or reset file into a valid encrypted
      // empty object.
      secureSettingsFile.writeBytes(encryptSecureSettings(password, secureSettings))
      password.fill(0)

      return value
    } catch (t: Throwable) {
      logger.error("Failed read from secure settings", t)
      return null
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    try {
      secureSettingsFile.createNewFile()
      val secret = getPasswordBytes()
      val secureSettings = decryptSecureSettings(secret, secureSettingsFile.readBytes()).toMutableMap()
      // A new service starts as an empty object, and an existing value for the account is
      // overwritten.
      val serviceNode = secureSettings.getOrPut(service, {JsonObject(mapOf())})
      val serviceData = serviceNode.jsonObject.toMutableMap()
      serviceData[account] = JsonPrimitive(password)
      secureSettings[service] = JsonObject(serviceData)
      secureSettingsFile.writeBytes(encryptSecureSettings(secret, JsonObject(secureSettings)))
      secret.fill(0)
    } catch (t: Throwable) {
      // Failures are only logged, so callers cannot tell that a write failed.
      logger.error("Failed to write secure settings", t)
    }
  }

  private fun getPasswordBytes(): ByteArray {
    return (System.getProperty("user.name") ?: "jetbrains").toByteArray()
  }

  private val salt = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

  private fun initCipher(secret: ByteArray, mode: Int): Cipher {
    val iv = ByteArray(16)
    val ivspec = IvParameterSpec(iv)
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    // Each byte of the secret becomes one char, and 65536 iterations yield a 256-bit AES key; the
    // key is recomputed on every cipher init, so each get or set derives it twice.
    val spec = PBEKeySpec(secret.map { it.toInt().toChar() }.toCharArray(), salt, 65536, 256)
    val tmp = factory.generateSecret(spec)
    val secretKey = SecretKeySpec(tmp.encoded, "AES")
    val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
    cipher.init(mode, secretKey, ivspec)
    return cipher
  }

  private fun decryptSecureSettings(secretKey: ByteArray, secureData: ByteArray): JsonObject {
    try {
      val cipher = initCipher(secretKey, Cipher.DECRYPT_MODE)
      return jsonx.decodeFromString(JsonObject.serializer(), String(cipher.doFinal(secureData)))
    } catch (t: Throwable) {
      logger.error("Error while decrypting. Reset secure settings and general password", t)
      // Once the file is blanked, the next write keeps only what that call adds, and every earlier
      // entry is lost.
      secureSettingsFile.writeText("")
      return JsonObject(mapOf())
    }
  }

  private fun encryptSecureSettings(secretKey: ByteArray, secret: JsonObject): ByteArray {
    try {
      val cipher = initCipher(secretKey, Cipher.ENCRYPT_MODE)
      val string = jsonx.encodeToString(JsonObject.serializer(), secret)
      return cipher.doFinal(string.toByteArray())
    } catch (t: Throwable) {
      logger.error("Error while encrypting", t)
      // The caller then writes this empty array, which leaves an empty file.
      return byteArrayOf()
    }
  }
}
