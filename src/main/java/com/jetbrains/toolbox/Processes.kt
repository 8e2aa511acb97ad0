/*
 * Wraps the blocking and forking process runners and adds two Unix-style scans for running
 * processes. executeProcessAndWait and grepCommandOutput run a command to completion with empty
 * standard input, while forkProcessNoWait starts one without waiting. scanForProcessesFromPath
 * checks the command lines printed by ps, and scanProcPidCwd checks the cwd and exe links under
 * /proc. Both report whether anything matches the given paths.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.processes.ProcessesRunnerFork
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object Processes {
  enum class RunAsMode { RunAsUser, RunAsAdministrator }

  fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = emptyMap(),
  ) {
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(path, arguments, workingDir, ByteArray(0), additionalEnvironment, 0)
  }

  fun forkProcessNoWait(
    executable: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String>? = null,
    runAsMode: RunAsMode = RunAsMode.RunAsUser,
  ) {
    // A null environment is passed on as an empty map.
    ProcessesRunnerFork.forkProcessNoWait(executable, arguments, workingDir, additionalEnvironment ?: emptyMap(), runAsMode)
  }

  fun scanForProcessesFromPath(paths: List<String>): Boolean =
    grepCommandOutput(File("/bin/ps"), listOf("-A", "-o", "command"), paths)

  fun scanProcPidCwd(paths: List<String>): Boolean {
    // Only all-digit directory names are process ids. A null listing, as when /proc is absent,
    // yields false.
    val processes = File("/proc").listFiles { file -> file.isDirectory && file.name.all(Char::isDigit) } ?: return false
    return processes.any { process ->
      listOf("cwd", "exe").any { link ->
        val target = try {
          Files.readSymbolicLink(File(process, link).toPath()).toString()
        }
        catch (t: Throwable) {
          null
        }
        // Matches the path itself or anything below it. For "/opt/app/" the trailing slash is
        // trimmed, so "/opt/app/bin" matches but "/opt/application" does not.
        target != null && paths.any { path -> target == path || target.startsWith(path.trimEnd('/') + "/") }
      }
    }
  }

  fun waitForPid(pid: Pid, timeoutMillis: Long, verbose: Boolean) {
    // A pid with no live process returns at once without waiting.
    val process = ProcessHandle.of(pid.pid).orElse(null) ?: return
    if (verbose) {
      Logger.info("Waiting for the process ${pid.pid} to end")
    }
    try {
      process.onExit().get(timeoutMillis, TimeUnit.MILLISECONDS)
    }
    catch (e: TimeoutException) {
      // A timeout is handed to errorResult with the pid in the message.
      errorResult("The process ${pid.pid} is still running", e)
    }
  }

  private fun grepCommandOutput(command: File, arguments: List<String>, strings: List<String>): Boolean {
    // The check object fills this holder while the process runs, and the holder is read only after
    // the blocking call returns.
    val result = kotlin.jvm.internal.Ref.BooleanRef()
    val check = ProcessesGrepCommandOutputCheck1(result, strings)
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(command, arguments, null, ByteArray(0), emptyMap(), 0, check::invoke)
    return result.element
  }
}
