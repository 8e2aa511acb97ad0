/*
 * Windows COM helpers that call interface methods by raw vtable slot through a small Unknown
 * subclass. One walks the Visual Studio 2017+ setup instances and reports each one's id, version,
 * path and devenv.exe path. The other asks the network cost manager whether the connection is
 * unrestricted. Both initialize COM on the calling thread as apartment-threaded, release each
 * interface they obtain in finally blocks, and uninitialize only when their own initialization
 * succeeded.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.OleAuto
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File

object NativeInteropWin32 {
  private val CLSID_SetupConfiguration = Guid.CLSID("{177F0C4A-1CD3-4DE7-A32C-71DBBB9FA36D}")
  private val IID_ISetupConfiguration = Guid.IID("{42843719-DB4C-46C2-8E7C-64F1816EFD5B}")

  // vtable slots after IUnknown's three
  private const val ISetupConfiguration_EnumInstances = 3
  private const val IEnumSetupInstances_Next = 3
  private const val ISetupInstance_GetInstanceId = 3
  private const val ISetupInstance_GetInstallationPath = 6
  private const val ISetupInstance_GetInstallationVersion = 7

  private val CLSID_NetworkListManager = Guid.CLSID("{DCB00C01-570F-4A9B-8D69-199FDBA5723B}")
  private val IID_INetworkCostManager = Guid.IID("{DCB00008-570F-4A9B-8D69-199FDBA5723B}")
  private const val INetworkCostManager_GetCost = 3
  private const val NLM_CONNECTION_COST_UNRESTRICTED = 1

  private class ComObject(pointer: Pointer) : Unknown(pointer) {
    /**
     * Prepends the interface pointer, which every COM method takes first, and returns the raw
     * HRESULT.
     */
    fun call(slot: Int, vararg args: Any?): Int = _invokeNativeInt(slot, arrayOf(pointer, *args))

    /**
     * Reads a BSTR out-parameter into a Java String and frees the BSTR in finally. A failing
     * HRESULT throws before any BSTR is wrapped.
     */
    fun string(slot: Int): String {
      val result = PointerByReference()
      COMUtils.checkRC(WinNT.HRESULT(call(slot, result)))
      val bstr = WTypes.BSTR(result.value)
      try {
        return bstr.value
      }
      finally {
        OleAuto.INSTANCE.SysFreeString(bstr)
      }
    }
  }

  fun enumerateVisualStudio2017PlusInstances(callback: (id: String, version: String, path: String, devenv: String) -> Unit) {
    // If the thread is already initialized in another mode, this fails, the work still proceeds
    // and CoUninitialize is skipped. S_FALSE counts as success, so the later CoUninitialize
    // balances it.
    val initialized = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED)
    try {
      val configurationRef = PointerByReference()
      val created = Ole32.INSTANCE.CoCreateInstance(
        CLSID_SetupConfiguration, null, WTypes.CLSCTX_INPROC_SERVER, IID_ISetupConfiguration, configurationRef
      )
      // no Visual Studio 2017+ installed
      if (COMUtils.FAILED(created)) return
      val configuration = ComObject(configurationRef.value)
      try {
        val enumeratorRef = PointerByReference()
        COMUtils.checkRC(WinNT.HRESULT(configuration.call(ISetupConfiguration_EnumInstances, enumeratorRef)))
        val enumerator = ComObject(enumeratorRef.value)
        try {
          while (true) {
            val instanceRef = PointerByReference()
            val fetched = IntByReference()
            // Next asks for one instance; a nonzero HRESULT, which includes S_FALSE at the end, or
            // a fetched count other than 1 stops the walk.
            if (enumerator.call(IEnumSetupInstances_Next, 1, instanceRef, fetched) != 0 || fetched.value != 1) break
            val instance = ComObject(instanceRef.value)
            try {
              // The path is read first because it is used twice: it is reported as is, and it is
              // the base for devenv.exe.
              val path = instance.string(ISetupInstance_GetInstallationPath)
              callback(
                instance.string(ISetupInstance_GetInstanceId),
                instance.string(ISetupInstance_GetInstallationVersion),
                path,
                File(path, "Common7\\IDE\\devenv.exe").path,
              )
            }
            finally {
              // Runs even when the callback throws; the exception then passes through the outer
              // finally blocks, which release the enumerator and configuration.
              instance.Release()
            }
          }
        }
        finally {
          enumerator.Release()
        }
      }
      finally {
        configuration.Release()
      }
    }
    finally {
      if (COMUtils.SUCCEEDED(initialized)) Ole32.INSTANCE.CoUninitialize()
    }
  }

  fun isUnrestrictedConnection(): Boolean {
    val initialized = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED)
    try {
      val managerRef = PointerByReference()
      val created = Ole32.INSTANCE.CoCreateInstance(
        CLSID_NetworkListManager, null, WTypes.CLSCTX_ALL, IID_INetworkCostManager, managerRef
      )
      // When the cost manager can't be created, the connection counts as unrestricted.
      if (COMUtils.FAILED(created)) return true
      val manager = ComObject(managerRef.value)
      try {
        val cost = IntByReference()
        // The HRESULT is ignored; if the call fails to write, cost stays 0, and 0 counts as
        // unrestricted below.
        manager.call(INetworkCostManager_GetCost, cost, null)
        // The cost is a bit set: 1 returns true, while a value without bit 1, such as 2, returns
        // false.
        return cost.value == 0 || (cost.value and NLM_CONNECTION_COST_UNRESTRICTED) != 0
      }
      finally {
        manager.Release()
      }
    }
    finally {
      if (COMUtils.SUCCEEDED(initialized)) Ole32.INSTANCE.CoUninitialize()
    }
  }
}
