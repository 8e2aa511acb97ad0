/*
 * Maps the Windows credential manager functions of Advapi32 through JNA, loaded lazily with
 * Unicode options so String arguments are passed as wide strings. CREDENTIAL mirrors the native
 * record. PCREDENTIAL is the out-slot that CredRead fills with a pointer to a native record; that
 * pointer can be wrapped by CREDENTIAL(Pointer) and is released with CredFree.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
interface CredAdvapi32 : StdCallLibrary {
  fun CredRead(targetName: String, type: Int, flags: Int, credential: PCREDENTIAL): Boolean

  fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

  fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

  fun CredFree(credential: Pointer)

  companion object {
    val INSTANCE: CredAdvapi32 by lazy { Native.load("Advapi32", CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS) }
  }
}

/**
 * JNA computes native offsets from this order, so it must match the native layout; reordering it
 * corrupts every read and write.
 */
@Suppress("PropertyName")
@Structure.FieldOrder(
  "Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob",
  "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName",
)
class CREDENTIAL : Structure {
  @JvmField var Flags: Int = 0
  @JvmField var Type: Int = 0
  @JvmField var TargetName: WString? = null
  @JvmField var Comment: WString? = null
  @JvmField var LastWritten: WinBase.FILETIME = WinBase.FILETIME()
  /**
   * Gives the number of bytes at CredentialBlob.
   */
  @JvmField var CredentialBlobSize: Int = 0
  @JvmField var CredentialBlob: Pointer? = null
  @JvmField var Persist: Int = 0
  @JvmField var AttributeCount: Int = 0
  @JvmField var Attributes: Pointer? = null
  @JvmField var TargetAlias: WString? = null
  @JvmField var UserName: WString? = null

  constructor() : super()

  /**
   * Reads the native memory immediately, so the fields hold the record's values as soon as
   * construction finishes.
   */
  constructor(memory: Pointer) : super(memory) {
    read()
  }
}

@Structure.FieldOrder("credential")
class PCREDENTIAL : Structure() {
  @JvmField var credential: Pointer? = null
}
