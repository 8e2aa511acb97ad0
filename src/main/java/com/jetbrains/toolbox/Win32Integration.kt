/*
 * Groups the Windows-only operations in one singleton. Registry reads, writes and deletes go
 * through JNA's Advapi32Util. Shortcuts are written and read by running PowerShell scripts against
 * the WScript.Shell COM object. The object also handles auto-run and URL protocol registration,
 * elevated launch, process and window enumeration, user environment blocks, command-line quoting
 * and PNG icon extraction. Every registry helper maps a RegistryHive to its root key with root(),
 * but only the list and read helpers pass a WOW64 view from view(). Both shortcut helpers build
 * their scripts with psQuote and run them with powershell, which passes timeouts and non-zero
 * exits to errorResult.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.filechooser.FileSystemView

object Win32Integration {
  enum class RegistryHive { RegistryHive_HKCU, RegistryHive_HKLM }

  data class ShortcutInfo(val target: String)

  private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
  private const val CLASSES_KEY = "Software\\Classes\\"
  private const val FILE_ATTRIBUTE_NORMAL = 0x80
  /**
   * isPNG compares the start of the data against these bytes, one byte at a time.
   */
  private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

  private fun RegistryHive.root(): WinReg.HKEY = when (this) {
    RegistryHive.RegistryHive_HKCU -> WinReg.HKEY_CURRENT_USER
    RegistryHive.RegistryHive_HKLM -> WinReg.HKEY_LOCAL_MACHINE
  }

  // The view that matches this process's bitness, or else the other one
  private fun view(matchView: Boolean): Int = when {
    // Zero adds no KEY_WOW64 flag, so the registry access uses this process's own view.
    matchView -> 0
    // A 64-bit JVM (8-byte pointers) gets the 32-bit view when matchView is false, and a 32-bit
    // JVM gets the 64-bit view.
    Native.POINTER_SIZE == 8 -> WinNT.KEY_WOW64_32KEY
    else -> WinNT.KEY_WOW64_64KEY
  }

  /**
   * Returns the subkey names, or an empty list when the key is missing, so callers need no
   * existence check of their own.
   */
  fun listRegKeys(hive: RegistryHive, key: String, matchView: Boolean = true): List<String> =
    if (Advapi32Util.registryKeyExists(hive.root(), key, view(matchView))) {
      Advapi32Util.registryGetKeys(hive.root(), key, view(matchView)).toList()
    }
    else emptyList()

  /**
   * Returns only the value names, taken from the keys of the map. The value data is dropped.
   */
  fun listRegValues(hive: RegistryHive, key: String, matchView: Boolean = true): List<String> =
    if (Advapi32Util.registryKeyExists(hive.root(), key, view(matchView))) {
      Advapi32Util.registryGetValues(hive.root(), key, view(matchView)).keys.toList()
    }
    else emptyList()

  fun readRegValue(hive: RegistryHive, key: String, name: String, matchView: Boolean = true): String {
    if (!Advapi32Util.registryValueExists(hive.root(), key, name, view(matchView))) return ""
    return when (val value = Advapi32Util.registryGetValues(hive.root(), key, view(matchView))[name]) {
      null -> ""
      is ByteArray -> String(value, Charsets.UTF_16LE)
      is Array<*> -> value.joinToString("\u0000")
      else -> value.toString()
    }
  }

  fun writeRegValue(hive: RegistryHive, key: String, name: String, value: String) {
    // Creating the key first lets a write into a key that does not exist yet succeed. Writes and
    // deletes use the default view, not view().
    Advapi32Util.registryCreateKey(hive.root(), key)
    Advapi32Util.registrySetStringValue(hive.root(), key, name, value)
  }

  /**
   * Does nothing when the value is absent, so removing twice is harmless.
   */
  fun deleteRegValue(hive: RegistryHive, key: String, name: String) {
    if (Advapi32Util.registryValueExists(hive.root(), key, name)) {
      Advapi32Util.registryDeleteValue(hive.root(), key, name)
    }
  }

  /**
   * Subkeys are deleted depth-first, so the final registryDeleteKey always targets a key with no
   * children left. A missing key returns at once.
   */
  fun deleteRegKey(hive: RegistryHive, key: String) {
    if (!Advapi32Util.registryKeyExists(hive.root(), key)) return
    for (subKey in Advapi32Util.registryGetKeys(hive.root(), key)) {
      deleteRegKey(hive, "$key\\$subKey")
    }
    Advapi32Util.registryDeleteKey(hive.root(), key)
  }

  /**
   * Absolute names are used as they are. Relative names resolve under
   * StandardPaths.applicationsLocationFile.
   */
  private fun shortcutFile(name: String): File =
    File(name).takeIf { it.isAbsolute } ?: File(StandardPaths.applicationsLocationFile, name)

  /**
   * When the existing shortcut already points at the target, ignoring case, the method returns
   * without starting PowerShell. Otherwise the .lnk is created or overwritten, with its working
   * directory set to the target's parent, or "" when there is none.
   */
  fun ensureShortcut(name: String, description: String, target: String) {
    val file = shortcutFile(name)
    file.parentFile?.mkdirs()
    // Returns null for a missing file, so the first call always writes the shortcut.
    val current = readShortcutTarget(file)
    if (current != null && current.target.equals(target, ignoreCase = true)) return
    powershell(
      "\$s = (New-Object -ComObject WScript.Shell).CreateShortcut(${psQuote(file.absolutePath)}); " +
      "\$s.TargetPath = ${psQuote(target)}; " +
      "\$s.WorkingDirectory = ${psQuote(File(target).parent ?: "")}; " +
      "\$s.Description = ${psQuote(description)}; " +
      "\$s.Save()"
    )
  }

  fun removeShortcut(name: String) {
    // The result of delete is ignored, so a missing shortcut is not an error.
    shortcutFile(name).delete()
  }

  /**
   * Returns null instead of throwing for non-files, names not ending in .lnk, any PowerShell
   * failure, and an empty TargetPath.
   */
  fun readShortcutTarget(file: File): ShortcutInfo? {
    if (!file.isFile || !file.name.endsWith(".lnk", ignoreCase = true)) return null
    val target = try {
      powershell("(New-Object -ComObject WScript.Shell).CreateShortcut(${psQuote(file.absolutePath)}).TargetPath").trim()
    }
    catch (t: Throwable) {
      return null
    }
    return if (target.isEmpty()) null else ShortcutInfo(target)
  }

  /**
   * The name is relative, so shortcutFile places it in the applications location.
   */
  private fun startMenuShortcutName() = Build.ApplicationFullName + ".lnk"

  fun ensureStartMenuShortcut() {
    ensureShortcut(startMenuShortcutName(), Build.ApplicationDescription, OS.applicationExecutable.absolutePath)
  }

  fun removeStartMenuShortcut() {
    removeShortcut(startMenuShortcutName())
  }

  fun ensureAutoRunEntry() {
    // The path is quoted so that a path with spaces reaches the shell as one command. For example,
    // C:\Program Files\x.exe is stored wrapped in double quotes.
    writeRegValue(RegistryHive.RegistryHive_HKCU, RUN_KEY, Build.ApplicationFullName, quoteArgument(OS.applicationExecutable.absolutePath))
  }

  fun removeAutoRunEntry() {
    deleteRegValue(RegistryHive.RegistryHive_HKCU, RUN_KEY, Build.ApplicationFullName)
  }

  /**
   * Writes three things under HKCU\Software\Classes\<protocol>: the default value
   * "URL:<protocol>", an empty "URL Protocol" value, and an open command that runs the quoted
   * executable with "%1", which the shell replaces with the URL.
   */
  fun registerProtocolHandler(protocol: String, executable: File) {
    val key = CLASSES_KEY + protocol
    writeRegValue(RegistryHive.RegistryHive_HKCU, key, "", "URL:$protocol")
    writeRegValue(RegistryHive.RegistryHive_HKCU, key, "URL Protocol", "")
    writeRegValue(RegistryHive.RegistryHive_HKCU, "$key\\shell\\open\\command", "", quoteArgument(executable.absolutePath) + " \"%1\"")
  }

  fun unregisterProtocolHandler(protocol: String) {
    // Removes the whole protocol subtree, including shell\open\command.
    deleteRegKey(RegistryHive.RegistryHive_HKCU, CLASSES_KEY + protocol)
  }

  fun openExplorerAndSelect(path: String) {
    // The /select, switch opens the containing folder with the item highlighted. The process is
    // started but never waited for.
    ProcessBuilder("explorer.exe", "/select,$path").start()
  }

  /**
   * The "runas" verb makes ShellExecuteEx request elevation. The call returns once the launch is
   * requested, without waiting for the child to finish. Failure reports the last Win32 error text.
   */
  fun runProcessElevated(path: File, arguments: List<String>, workingDir: File?) {
    val info = ShellAPI.SHELLEXECUTEINFO()
    info.lpVerb = "runas"
    info.lpFile = path.absolutePath
    info.lpParameters = convertArgListToString(arguments)
    info.lpDirectory = workingDir?.absolutePath
    info.nShow = WinUser.SW_SHOWNORMAL
    if (!Shell32.INSTANCE.ShellExecuteEx(info)) {
      errorResult("Cannot start $path as administrator: ${Kernel32Util.getLastErrorMessage()}")
    }
  }

  fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean {
    var found = false
    // EnumWindows calls this callback once per top-level window. Returning !found stops the
    // enumeration at the first visible window that belongs to pid.
    User32.INSTANCE.EnumWindows({ window: WinDef.HWND, _: Pointer? ->
      val windowPid = IntByReference()
      User32.INSTANCE.GetWindowThreadProcessId(window, windowPid)
      if (windowPid.value.toLong() == pid && User32.INSTANCE.IsWindowVisible(window)) {
        found = true
      }
      !found
    }, null)
    return found
  }

  fun listPathsOfWindowsRunningProcesses(): List<String> {
    // A null Psapi binding yields an empty list instead of an error.
    val psapi = Win32Psapi.INSTANCE ?: return emptyList()
    val pids = IntArray(4096)
    val returned = IntArray(1)
    // The buffer holds up to 4096 PIDs. Sizes are in bytes because each PID is a 4-byte DWORD, so
    // 1200 returned bytes means 300 PIDs.
    if (!psapi.EnumProcesses(pids, pids.size * 4, returned)) return emptyList()
    return pids.take(returned[0] / 4).mapNotNull { pid ->
      val process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid) ?: return@mapNotNull null
      try {
        Kernel32Util.QueryFullProcessImageName(process, 0)
      }
      catch (t: Throwable) {
        null
      }
      finally {
        // The handle is closed even when the image-name query throws.
        Kernel32.INSTANCE.CloseHandle(process)
      }
    }
  }

  /**
   * Builds the environment of the current process's token from CreateEnvironmentBlock with
   * inheritance off. The block is a run of NUL-terminated UTF-16 strings ended by an empty one.
   * The nested finally blocks destroy the block before the token is closed.
   */
  fun getCurrentUserEnvironment(): Map<String, String> {
    val token = WinNT.HANDLEByReference()
    if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY or WinNT.TOKEN_DUPLICATE, token)) {
      errorResult("Cannot open the process token: ${Kernel32Util.getLastErrorMessage()}")
    }
    try {
      val block = PointerByReference()
      if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(block, token.value, false)) {
        errorResult("Cannot create the environment block: ${Kernel32Util.getLastErrorMessage()}")
      }
      try {
        val environment = LinkedHashMap<String, String>()
        var offset = 0L
        while (true) {
          val entry = block.value.getWideString(offset)
          if (entry.isEmpty()) break
          // The search starts at index 1 so that names beginning with '=' (hidden per-drive
          // entries such as "=C:=C:\dir") keep their leading '='. Entries with no later '=' are
          // skipped.
          val separator = entry.indexOf('=', 1)
          if (separator > 0) environment[entry.substring(0, separator)] = entry.substring(separator + 1)
          // The offset advances in bytes: two per character plus the terminator, so "A=1" moves it
          // by 8.
          offset += (entry.length + 1) * 2L
        }
        return environment
      }
      finally {
        Win32Userenv.INSTANCE.DestroyEnvironmentBlock(block.value)
      }
    }
    finally {
      Kernel32.INSTANCE.CloseHandle(token.value)
    }
  }

  fun convertArgListToString(arguments: List<String>): String =
    arguments.joinToString(" ", transform = Win32IntegrationConvertArgListToString1)

  /**
   * Returns a non-empty argument with no space, tab or quote as it is. Otherwise the argument is
   * wrapped in quotes, and backslashes are doubled only before a quote or the closing quote. For
   * example, say "hi" becomes "say \"hi\"", a b\ becomes "a b\\", and "" becomes a pair of quotes.
   */
  fun quoteArgument(argument: String): String {
    if (argument.isNotEmpty() && argument.none { it == ' ' || it == '\t' || it == '"' }) return argument
    val result = StringBuilder("\"")
    var backslashes = 0
    for (c in argument) {
      when (c) {
        '\\' -> backslashes++
        '"' -> {
          // For n backslashes before a quote, 2n+1 are written, so the backslashes stay literal
          // and the quote is escaped.
          result.append("\\".repeat(backslashes * 2 + 1)).append('"')
          backslashes = 0
        }
        else -> {
          result.append("\\".repeat(backslashes)).append(c)
          backslashes = 0
        }
      }
    }
    // Trailing backslashes are doubled so the closing quote is not escaped.
    result.append("\\".repeat(backslashes * 2)).append('"')
    return result.toString()
  }

  /**
   * Asks Swing for the 32×32 system icon and returns null when there is none. The icon is painted
   * into an ARGB image of its actual size, which is then encoded as PNG bytes.
   */
  fun extractIcon(file: File): ByteArray? {
    val icon = FileSystemView.getFileSystemView().getSystemIcon(file, 32, 32) ?: return null
    val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    try {
      icon.paintIcon(null, graphics, 0, 0)
    }
    finally {
      graphics.dispose()
    }
    return ByteArrayOutputStream().use { output ->
      ImageIO.write(image, "png", output)
      output.toByteArray()
    }
  }

  /**
   * True only when the data has at least as many bytes as the signature and starts with all of
   * them.
   */
  fun isPNG(data: ByteArray): Boolean =
    data.size >= PNG_SIGNATURE.size && PNG_SIGNATURE.indices.all { data[it] == PNG_SIGNATURE[it] }

  fun setFileAttributesNormal(file: File) {
    // Clears attributes such as read-only. The Win32 return value is ignored.
    Kernel32.INSTANCE.SetFileAttributes(file.absolutePath, WinDef.DWORD(FILE_ATTRIBUTE_NORMAL.toLong()))
  }

  /**
   * Wraps the value in single quotes and doubles any embedded quote, so PowerShell reads it
   * literally without expanding $. For example, O'Neil becomes 'O''Neil'.
   */
  private fun psQuote(value: String) = "'" + value.replace("'", "''") + "'"

  /**
   * Runs the script with stderr merged into stdout. Closing stdin keeps PowerShell from waiting
   * for input.
   */
  private fun powershell(script: String): String {
    val process = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
      .redirectErrorStream(true)
      .start()
    process.outputStream.close()
    // The output is read to the end before waitFor, so the child cannot stall on a full pipe.
    val output = process.inputStream.bufferedReader().readText()
    // A script still running after 60 seconds is killed and reported as an error. A non-zero exit
    // code also fails, and its message includes the output.
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly()
      errorResult("PowerShell did not finish: $script")
    }
    if (process.exitValue() != 0) {
      errorResult("PowerShell failed with ${process.exitValue()}: $output")
    }
    return output
  }
}
