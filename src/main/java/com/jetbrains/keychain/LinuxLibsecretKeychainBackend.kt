/*
 * Stores and reads secrets through the libsecret library, loaded with JNA on first use. A schema
 * with two string attributes, service and account, is built once and passed to every call, so each
 * secret is found by that pair. Errors come back through a GError reference, which is checked
 * after each call and turned into an exception.
 */
package com.jetbrains.keychain

import com.jetbrains.toolbox.interop.GErrorByRef
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import org.slf4j.LoggerFactory

class LinuxLibsecretKeychainBackend : KeychainBackend {
  private val logger = LoggerFactory.getLogger(LinuxLibsecretKeychainBackend::class.java)

  @Suppress("FunctionName")
  private interface Libsecret : Library {
    // The vararg attributes are name and value pairs that must end with null; the C API reads
    // pairs until it meets that null.
    fun secret_password_store_sync(
      schema: SecretSchema, collection: String?, label: String, password: String, cancellable: Pointer?, error: GErrorByRef,
      vararg attributes: Any?,
    ): Boolean

    fun secret_password_lookup_sync(schema: SecretSchema, cancellable: Pointer?, error: GErrorByRef, vararg attributes: Any?): Pointer?

    fun secret_password_free(password: Pointer)
  }

  /**
   * Mirrors the C attribute struct, with name and type in that order.
   */
  @Structure.FieldOrder("name", "type")
  open class SecretSchemaAttribute : Structure() {
    @JvmField var name: String? = null
    @JvmField var type: Int = 0
  }

  /**
   * The field order must match the C layout of the schema struct, reserved slots included, or
   * libsecret would read the wrong memory.
   */
  @Structure.FieldOrder("name", "flags", "attributes", "reserved", "reserved1", "reserved2", "reserved3", "reserved4", "reserved5", "reserved6", "reserved7")
  class SecretSchema : Structure() {
    @JvmField var name: String? = null
    @JvmField var flags: Int = 0
    /**
     * Preallocates 32 attribute entries. Entries left unused keep a null name, which marks the end
     * of the attribute list.
     */
    @JvmField var attributes: Array<SecretSchemaAttribute> = SecretSchemaAttribute().toArray(32).map { it as SecretSchemaAttribute }.toTypedArray()
    @JvmField var reserved: Int = 0
    @JvmField var reserved1: Pointer? = null
    @JvmField var reserved2: Pointer? = null
    @JvmField var reserved3: Pointer? = null
    @JvmField var reserved4: Pointer? = null
    @JvmField var reserved5: Pointer? = null
    @JvmField var reserved6: Pointer? = null
    @JvmField var reserved7: Pointer? = null
  }

  /**
   * Loaded lazily, so constructing the backend does not touch the native library until a call
   * needs it.
   */
  private val library: Libsecret by lazy { Native.load("secret-1", Libsecret::class.java) }

  private val schema: SecretSchema by lazy {
    SecretSchema().apply {
      name = SCHEMA_NAME
      // The flag lets lookups match stored items regardless of the schema name saved with them.
      flags = SECRET_SCHEMA_DONT_MATCH_NAME
      attributes[0].name = SERVICE_ATTRIBUTE
      attributes[0].type = SECRET_SCHEMA_ATTRIBUTE_STRING
      attributes[1].name = ACCOUNT_ATTRIBUTE
      attributes[1].type = SECRET_SCHEMA_ATTRIBUTE_STRING
      // write copies the Kotlin field values into native memory before the struct is handed to C.
      write()
    }
  }

  override val name: String = "linux-libsecret"

  // Available when the library loads and the Secret Service answers a lookup
  override val isAvailable: Boolean
    get() = Platform.isLinux() && try {
      // The probe needs no stored entry: a missing secret returns null and still counts as
      // available. A load failure or a GError throws into the catch instead.
      lookup(SCHEMA_NAME, SCHEMA_NAME)
      true
    }
    catch (t: Throwable) {
      logger.warn("libsecret is not available", t)
      false
    }

  override fun getPassword(service: String, account: String): String? = lookup(service, account)

  override fun setPassword(service: String, account: String, password: String) {
    val error = GErrorByRef()
    // The label shown in keyring tools is the service and account joined by a space.
    library.secret_password_store_sync(
      schema, COLLECTION_DEFAULT, "$service $account", password, null, error,
      SERVICE_ATTRIBUTE, service, ACCOUNT_ATTRIBUTE, account, null
    )
    // A non-null GError becomes an IllegalStateException through error, carrying the native
    // message.
    error.getValue()?.let { error("Cannot store the secret for $account in $service: ${it.message}") }
  }

  private fun lookup(service: String, account: String): String? {
    val error = GErrorByRef()
    val secret = library.secret_password_lookup_sync(schema, null, error, SERVICE_ATTRIBUTE, service, ACCOUNT_ATTRIBUTE, account, null)
    error.getValue()?.let { error("Cannot look up the secret for $account in $service: ${it.message}") }
    // The returned buffer belongs to libsecret and is released with secret_password_free. The
    // finally block releases it even when decoding the string throws.
    return secret?.let {
      try {
        it.getString(0, Charsets.UTF_8.name())
      }
      finally {
        library.secret_password_free(it)
      }
    }
  }

  private companion object {
    const val SCHEMA_NAME = "com.jetbrains.keychain"
    const val SERVICE_ATTRIBUTE = "service"
    const val ACCOUNT_ATTRIBUTE = "account"
    const val COLLECTION_DEFAULT = "default"
    const val SECRET_SCHEMA_DONT_MATCH_NAME = 2
    const val SECRET_SCHEMA_ATTRIBUTE_STRING = 0
  }
}
