/*
 * Provides macOS helpers that return early, with false or nothing, on other systems. One detects a
 * translated process through sysctl, one activates the shared application, and one hides a
 * window's title bar through Objective-C messages. The last rewrites a Dock entry: it exports the
 * Dock preferences with the defaults tool, edits the XML text and imports it back.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import java.io.File
import java.util.concurrent.TimeUnit

object NativeInteropMacOs {
  private interface SystemLibrary : Library {
    fun sysctlbyname(name: String, oldp: Pointer?, oldlenp: LongByReference?, newp: Pointer?, newlen: Long): Int
  }

  private val system: SystemLibrary by lazy { Native.load("System", SystemLibrary::class.java) }

  private const val NSWindowStyleMaskFullSizeContentView = 1L shl 15
  private const val NSWindowTitleHidden = 1L

  fun processIsTranslated(): Boolean {
    if (!Platform.isMac()) return false
    return CloseableMemory(4).use { value ->
      val size = LongByReference(4)
      // A nonzero return, for example when the key doesn't exist, also gives false; only a value
      // of 1 means translated.
      system.sysctlbyname("sysctl.proc_translated", value, size, null, 0) == 0 && value.getInt(0) == 1
    }
  }

  fun allowActivation() {
    if (!Platform.isMac()) return
    val application = Foundation.invoke(Foundation.getClass("NSApplication"), "sharedApplication")
    Foundation.invoke(application, "activateIgnoringOtherApps:", true)
  }

  fun removeTitlebar(windowHandle: Long) {
    if (!Platform.isMac() || windowHandle == 0L) return
    val window = ID(windowHandle)
    val styleMask = Foundation.invoke(window, "styleMask").toLong()
    // ORs in the full-size-content bit (1 shl 15) so the window's other style bits are kept.
    Foundation.invoke(window, "setStyleMask:", styleMask or NSWindowStyleMaskFullSizeContentView)
    Foundation.invoke(window, "setTitlebarAppearsTransparent:", true)
    Foundation.invoke(window, "setTitleVisibility:", NSWindowTitleHidden)
  }

  fun updateDockedAppPathMac(oldPath: String, newPath: String): Boolean {
    if (!Platform.isMac()) return false
    // Both paths become file URLs without a trailing slash. The pattern below then matches entries
    // stored with or without one, and the captured closing group keeps whichever form the entry
    // had.
    val oldUrl = File(oldPath).toPath().toUri().toString().trimEnd('/')
    val newUrl = File(newPath).toPath().toUri().toString().trimEnd('/')
    val exported = runDefaults(listOf("export", "com.apple.dock", "-"), null) ?: return false
    val entry = Regex("(<string>)" + Regex.escape(oldUrl) + "(/?</string>)")
    if (!entry.containsMatchIn(exported)) return false
    // Replaces only the URL between the captured tags, in every matching entry.
    val updated = entry.replace(exported) { it.groupValues[1] + newUrl + it.groupValues[2] }
    // Returns true only when an entry matched and the import exited with 0.
    return runDefaults(listOf("import", "com.apple.dock", "-"), updated) != null
  }

  private fun runDefaults(arguments: List<String>, input: String?): String? {
    val process = ProcessBuilder(listOf("/usr/bin/defaults") + arguments).redirectErrorStream(true).start()
    // Closing stdin tells defaults the input is complete; with null input the stream is simply
    // closed.
    process.outputStream.use { stream -> input?.let { stream.write(it.toByteArray()) } }
    // Output is read to the end before waiting, so the process can't stall on a full pipe; stderr
    // is merged into it.
    val output = process.inputStream.bufferedReader().readText()
    if (!process.waitFor(30, TimeUnit.SECONDS)) {
      process.destroyForcibly()
      return null
    }
    return if (process.exitValue() == 0) output else null
  }
}
