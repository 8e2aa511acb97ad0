/*
 * Unpacks a downloaded application package into a target directory, choosing the method from the
 * package type in the feed item. `extract` checks that both paths exist, then runs one per-type
 * routine. Most routines hand the work to an external tool through `executeProcess`, which waits
 * for it to finish. Afterwards, `stripDirectories` removes the requested number of leading folder
 * levels, except on the Unix tar path, which passes the count to the tool instead. Any failure
 * goes to `errorResult`, which has type Nothing, so code after a failed check never runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.nio.file.Files
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import org.tinylog.kotlin.Logger

internal class ApplicationPackageExtractor(private val item: RemoteFeedItem, private val sourceFile: File,
                                           private val targetDir: File) {
  /**
   * Both paths are made canonical once, so every tool argument and the containment check below use
   * the same resolved form.
   */
  private val myNativeTargetDir = targetDir.canonicalPath
  private val myNativeSourcePath = sourceFile.canonicalPath

  fun extract() {
    Logger.debug(
      STRINGS[57] + myNativeSourcePath + STRINGS[34] + myNativeTargetDir)

    if (!targetDir.exists()) {
      errorResult(STRINGS[0] + myNativeTargetDir + STRINGS[32])
    }
    if (!sourceFile.exists()) {
      errorResult(STRINGS[11] + sourceFile.name + STRINGS[37])
    }

    val packageType = item.`package`.type
    when (packageType) {
      ApplicationPackageType.TarGz -> targz_execute()
      ApplicationPackageType.Zip -> zip_execute()
      ApplicationPackageType.Nsis -> nsis_extract_execute()
      ApplicationPackageType.Dmg -> dmg_execute()
      ApplicationPackageType.AppImage -> {
        val exe = copyExecutable_execute()
        val exeFile = File(exe)
        // The second argument limits the execute permission to the file owner.
        if (!exeFile.setExecutable(true,
            true)) {
          errorResult(STRINGS[20] + exeFile.name)
        }
        val cmdFile = File(exeFile.parent, item.`package`.command)
        // This keeps the renamed file inside the target directory. `Path.startsWith` compares
        // whole path components, so a command such as "../x" resolving to /opt/x fails when the
        // target is /opt/app, and so does /opt/app2.
        if (!cmdFile.canonicalFile.toPath().startsWith(File(myNativeTargetDir).toPath())) {
          errorResult(STRINGS[17] + exeFile.name + STRINGS[44] + cmdFile)
        }
        if (!exeFile.renameTo(
            cmdFile)) {
          errorResult(STRINGS[17] + exeFile.name + STRINGS[44] + cmdFile)
        }
      }
      ApplicationPackageType.Run,
      ApplicationPackageType.Copy -> copyExecutable_execute()
      else -> errorResult(STRINGS[24] + packageType)
    }
  }

  /**
   * Each round lifts the contents of every top-level directory into `targetDir` and deletes the
   * emptied directory. For example, with a count of 1, "pkg/bin" and "pkg/lib" become "bin" and
   * "lib". Because `repeat` is inline, the `return` after a failed listing ends the whole method,
   * not just the current round.
   */
  fun stripDirectories() {
    val strip_directories = item.`package`.stripDirectories
    if (strip_directories > 0) {
      repeat(strip_directories) {
        val files = targetDir.listFiles() ?: return
        for (file in files) {
          if (file.isDirectory) {
            val onpacked = file.listFiles() ?: return
            for (onpackedfile in onpacked) {
              moveFile(onpackedfile,
                targetDir / onpackedfile.name)
            }
            // A directory that cannot be deleted is only logged, and the remaining rounds
            // continue.
            if (!file.deleteRecursively()) {
              Logger.error(
                STRINGS[5] + file)
            }
          }
          else {
            moveFile(file, targetDir)
          }
        }
      }
    }
  }

  /**
   * Only runs on macOS. It mounts the image on a fresh temporary directory, copies the app out,
   * and always unmounts and deletes the mount point in `finally`, even when the copy fails.
   */
  fun dmg_execute() {
    if (!OS.isMac) {
      errorResult(STRINGS[3])
    }

    val hdiutil = StandardPaths.findExecutable(
      STRINGS[23]) ?: File(
      STRINGS[6])
    val mountdir = Files.createTempDirectory(STRINGS[59]).toFile()
    try {
      val mountdir_native = mountdir.canonicalPath
      Logger.info(
        STRINGS[51] + mountdir_native)
      // Failures of this unmount are ignored
      try {
        dmg_unmount(hdiutil,
          mountdir)
      }
      catch (e: Throwable) {
      }

      try {
        executeProcess(hdiutil,
          listOf(STRINGS[15], STRINGS[40], STRINGS[19], STRINGS[52], STRINGS[48], STRINGS[22], STRINGS[64],
            mountdir.canonicalPath,
            myNativeSourcePath))
      }
      catch (cause: Throwable) {
        errorResult(
          STRINGS[61] + STRINGS[7] + cause.message,
          cause)
      }
      dmg_executeWithMount(mountdir)
    }
    finally {
      dmg_unmount(hdiutil, mountdir)
      mountdir.delete()
    }
  }

  /**
   * Copies the app bundle found under the mount point into the target directory with the `ditto`
   * executable. A missing bundle or a tool failure is reported as an error, keeping the cause.
   */
  fun dmg_executeWithMount(mountedDir: File) {
    val app = getMacAppUnderDirectory(mountedDir)
    val ditto = StandardPaths.findExecutable(
      STRINGS[8]) ?: File(STRINGS[56])

    try {
      executeProcess(ditto, listOf(STRINGS[29], app.absolutePath, myNativeTargetDir))
    }
    catch (cause: Throwable) {
      errorResult(STRINGS[28] + STRINGS[2] + cause.message,
        cause)
    }
  }

  fun dmg_unmount(hdiutil: File, dir: File) {
    executeProcess(hdiutil, listOf(STRINGS[60], STRINGS[13], dir.canonicalPath))
  }


  fun targz_execute() {
    if (OS.isWindows) {
      targz_execute_win32()
      stripDirectories()
    }
    else {
      targz_execute_unix()
    }
  }

  /**
   * This extraction takes two passes. The first pass must leave exactly one entry in the temporary
   * directory, and that single entry is then extracted into the target. The temporary directory is
   * removed in every case.
   */
  fun targz_execute_win32() {
    val p7zip = locate_7z_win32()
    val extractDir = Files.createTempDirectory(
      STRINGS[65]).toFile()
    try {
      val path = extractDir.canonicalPath
      executeProcess(p7zip,
        listOf("", STRINGS[43], STRINGS[25] + path,
          myNativeSourcePath))
      val onlyFile = extractDir.list()
      if (onlyFile.size != 1) {
        errorResult(
          STRINGS[12] + extractDir.list()?.joinToString(
            STRINGS[38]))
      }
      executeProcess(p7zip,
        listOf("", STRINGS[50],
          STRINGS[55] + myNativeTargetDir,
          (extractDir / onlyFile.first()).absolutePath))
    }
    finally {
      extractDir.deleteRecursively()
    }
  }

  fun targz_execute_unix() {
    val args = listOf(
      STRINGS[10],
      myNativeSourcePath,
      STRINGS[33],
      myNativeTargetDir)

    val strip_directories = item.`package`.stripDirectories
    // The strip count is appended to the tool's arguments only when it is positive, so Unix tar
    // extraction never calls `stripDirectories`.
    val preAOpt = if (strip_directories <= 0) args else args + (STRINGS[63] + strip_directories)
    // The `!!` throws a NullPointerException, not an `errorResult`, when the executable is not
    // found.
    val tarExe = StandardPaths.findExecutable(STRINGS[31])!!
    executeProcess(tarExe, preAOpt)
  }

  fun zip_execute() {
    if (OS.isWindows) {
      sevenzip_execute_win32()
    }
    else {
      zip_execute_unix()
    }
    stripDirectories()
  }

  fun sevenzip_execute_win32() {
    val p7zip = locate_7z_win32()
    executeProcess(p7zip,
      listOf("", STRINGS[50], STRINGS[55] + myNativeTargetDir,
        myNativeSourcePath))
  }

  fun zip_execute_unix() {
    val args = listOf(myNativeSourcePath, STRINGS[18],
      myNativeTargetDir)
    // On Linux, a copy bundled in the application directory takes priority over one found on the
    // search path.
    if (OS.isLinux) {
      val privateUnzip = File(StandardPaths.applicationDir,
        STRINGS[1])
      if (privateUnzip.exists()) {
        executeProcess(privateUnzip, args)
        return
      }
    }

    val unzip = StandardPaths.findExecutable(STRINGS[4])!!
    executeProcess(unzip, args)
  }


  fun nsis_extract_execute() {
    if (!OS.isWindows) {
      errorResult(STRINGS[35])
    }
    sevenzip_execute_win32()
    // This subdirectory is removed before stripping, so it never counts as one of the folder
    // levels to lift.
    val pluginsDir = targetDir / STRINGS[21]
    if (pluginsDir.exists()) {
      removeDirectoryRecursive(pluginsDir)
    }
    stripDirectories()
  }

  fun copyExecutable_execute(): String {
    // The file name is the application type followed by the build, plus a suffix on Windows.
    val suffix_win32 = if (OS.isWindows) STRINGS[46] else ""
    val name = item.applicationType + "" + item.build + suffix_win32
    val target = targetDir / name

    Logger.debug(STRINGS[27] + target)

    try {
      // Kotlin's `copyTo` does not overwrite by default, so an existing file with the same name
      // makes the copy fail.
      sourceFile.copyTo(target)
      return target.absolutePath
    }
    catch (cause: Throwable) {
      errorResult(STRINGS[36] + target)
    }
  }

  companion object {
    /**
     * Follows the same tool choice as the instance zip path but never strips directories.
     */
    fun extractZip(sourceFile: File, targetDir: File) {
      if (OS.isWindows) {
        val p7zip = locate_7z_win32()
        executeProcess(p7zip, listOf("", COMPANION_STRINGS[8], COMPANION_STRINGS[9] + targetDir.canonicalPath, sourceFile.canonicalPath))
      }
      else {
        val args = listOf(sourceFile.canonicalPath, COMPANION_STRINGS[5], targetDir.canonicalPath)
        if (OS.isLinux) {
          val privateUnzip = File(StandardPaths.applicationDir, COMPANION_STRINGS[7])
          if (privateUnzip.exists()) {
            executeProcess(privateUnzip, args)
            return
          }
        }
        val unzip = StandardPaths.findExecutable(COMPANION_STRINGS[4])!!
        executeProcess(unzip, args)
      }
    }
    private fun executeProcess(path: File, arguments: List<String>) {
      Processes.executeProcessAndWait(path, arguments)
    }
    /**
     * Looks first in the application directory, then in a directory named by a system property,
     * and reports an error if neither file exists.
     */
    private fun locate_7z_win32(): File {
      val p7zip1 = File(StandardPaths.applicationDir, COMPANION_STRINGS[10])
      if (p7zip1.exists()) {
        return p7zip1
      }
      val p7zip2 = File(System.getProperty(COMPANION_STRINGS[1]),
        COMPANION_STRINGS[0])
      if (p7zip2.exists()) {
        return p7zip2
      }
      errorResult(COMPANION_STRINGS[6])
    }
  }
}

// String tables kept XOR-encoded, decoded once on first use
private val STRINGS: Array<String> = run {
  val masks = intArrayOf(93, 78, 4, 34, 105, 23, 96)
  val table = ArrayList<String>(66)
  // Both calls append to one table, so indices into `STRINGS` run across the two decoded groups in
  // order.
  decodeStrings("", ' '.code, 67, 0x60, masks, table)
  decodeStrings("", 11, 83, 0x60, masks, table)
  table.toTypedArray()
}

private val COMPANION_STRINGS: Array<String> = run {
  val masks = intArrayOf(7, 28, 96, 57, 76, 62, 30)
  val table = ArrayList<String>(11)
  decodeStrings("", 6, 63, 0x1e, masks, table)
  decodeStrings("", 2, 14, 0x1e, masks, table)
  table.toTypedArray()
}

// Splits the blob into chunks (the first of the given length, each further one prefixed by its length char)
// and XOR-decodes every chunk into the output list
private fun decodeStrings(blob: String, firstLength: Int, key: Int, shortMask: Int, masks: IntArray,
                          out: MutableList<String>) {
  // The first chunk has the given length. Each later chunk is preceded by one character whose code
  // is that chunk's length. For example, with a first length of 3, characters 0 to 2 form the
  // first string, and the code of character 3 gives the next string's length.
  var length = firstLength
  var start = 0
  while (true) {
    val chars = blob.substring(start, start + length).toCharArray()
    if (chars.size < 2) {
      // A one-character chunk gets an extra XOR with `shortMask` before the general key is
      // applied.
      chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (i in chars.indices) {
      // The mask index cycles every seven characters, matching the seven entries in each caller's
      // mask array.
      chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    out.add(String(chars).intern())
    start += length
    if (start >= blob.length) {
      return
    }
    length = blob[start].code
    start++
  }
}
