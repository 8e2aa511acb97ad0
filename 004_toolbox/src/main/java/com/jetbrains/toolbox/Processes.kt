package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.processes.ProcessesRunnerFork
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Starts processes and looks for running ones. */
object Processes {
  enum class RunAsMode { RunAsUser, RunAsAdministrator }

  /** Runs [path] with [arguments] and waits for it to end; fails when it can't start or ends with a non-zero code. */
  fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = emptyMap(),
  ) {
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(path, arguments, workingDir, ByteArray(0), additionalEnvironment, 0)
  }

  /** Starts [executable] with [arguments] and returns once it has started, without waiting for it to end. */
  fun forkProcessNoWait(
    executable: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String>? = null,
    runAsMode: RunAsMode = RunAsMode.RunAsUser,
  ) {
    ProcessesRunnerFork.forkProcessNoWait(executable, arguments, workingDir, additionalEnvironment ?: emptyMap(), runAsMode)
  }

  /** Whether a running process was started from one of [paths], as the process list shows it. */
  fun scanForProcessesFromPath(paths: List<String>): Boolean =
    grepCommandOutput(File("/bin/ps"), listOf("-A", "-o", "command"), paths)

  /** Whether a running process has its working directory or executable under one of [paths] (Linux: /proc). */
  fun scanProcPidCwd(paths: List<String>): Boolean {
    val processes = File("/proc").listFiles { file -> file.isDirectory && file.name.all(Char::isDigit) } ?: return false
    return processes.any { process ->
      listOf("cwd", "exe").any { link ->
        val target = try {
          Files.readSymbolicLink(File(process, link).toPath()).toString()
        }
        catch (t: Throwable) {
          null
        }
        target != null && paths.any { path -> target == path || target.startsWith(path.trimEnd('/') + "/") }
      }
    }
  }

  /** Waits up to [timeoutMillis] for the process [pid] to end; fails when it is still running then. */
  fun waitForPid(pid: Pid, timeoutMillis: Long, verbose: Boolean) {
    val process = ProcessHandle.of(pid.pid).orElse(null) ?: return
    if (verbose) {
      Logger.info("Waiting for the process ${pid.pid} to end")
    }
    try {
      process.onExit().get(timeoutMillis, TimeUnit.MILLISECONDS)
    }
    catch (e: TimeoutException) {
      errorResult("The process ${pid.pid} is still running", e)
    }
  }

  private fun grepCommandOutput(command: File, arguments: List<String>, strings: List<String>): Boolean {
    val result = kotlin.jvm.internal.Ref.BooleanRef()
    val check = ProcessesGrepCommandOutputCheck1(result, strings)
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(command, arguments, null, ByteArray(0), emptyMap(), 0, check::invoke)
    return result.element
  }
}
