/*
 * Stores secrets as generic Windows credentials through the Credential Manager API bound with JNA.
 * Each credential sits under a target name made of the service and account joined by a slash.
 * Reads copy the blob out as UTF-8 and then free the native credential. A write with an empty
 * password deletes the credential instead.
 */
package com.jetbrains.keychain

import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.Platform
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.slf4j.LoggerFactory

class WindowsKeychainBackend : KeychainBackend {
  private val logger = LoggerFactory.getLogger(WindowsKeychainBackend::class.java)

  override val name: String = "windows-credentials"

  override val isAvailable: Boolean
    get() = Platform.isWindows()

  override fun getPassword(service: String, account: String): String? {
    val reference = PCREDENTIAL()
    try {
      // Any CredRead failure, a missing credential included, is logged at debug level and yields
      // null.
      if (!CredAdvapi32.INSTANCE.CredRead(targetName(service, account), CRED_TYPE_GENERIC, 0, reference)) {
        logger.debug("No credential for $account in $service: ${Kernel32Util.getLastErrorMessage()}")
        return null
      }
      val credential = CREDENTIAL(reference.credential!!)
      val blob = credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize) ?: ByteArray(0)
      return blob.toString(Charsets.UTF_8)
    }
    finally {
      // Runs on every exit, including the early return, and frees the credential only when
      // CredRead filled the reference.
      reference.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    val target = targetName(service, account)
    if (password.isEmpty()) {
      // The delete result is not checked, so an empty password for an absent credential simply
      // returns.
      CredAdvapi32.INSTANCE.CredDelete(target, CRED_TYPE_GENERIC, 0)
      return
    }
    val blob = password.toByteArray(Charsets.UTF_8)
    // The native copy of the blob is released when this block ends, after CredWrite has read it.
    byteArrayPointer(blob).use { memory ->
      val credential = CREDENTIAL()
      credential.Type = CRED_TYPE_GENERIC
      credential.TargetName = WString(target)
      credential.CredentialBlobSize = blob.size
      credential.CredentialBlob = memory
      // Persisting to the local machine keeps the credential across logons on this machine.
      credential.Persist = CRED_PERSIST_LOCAL_MACHINE
      credential.UserName = WString(account)
      if (!CredAdvapi32.INSTANCE.CredWrite(credential, 0)) {
        error("Cannot write the credential for $account in $service: ${Kernel32Util.getLastErrorMessage()}")
      }
    }
  }

  private fun targetName(service: String, account: String) = "$service/$account"

  private companion object {
    const val CRED_TYPE_GENERIC = 1
    const val CRED_PERSIST_LOCAL_MACHINE = 2
  }
}
