package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.Win32Integration
import com.jetbrains.toolbox.errorResult
import org.tinylog.kotlin.Logger
import java.io.File
import java.lang.ProcessBuilder.Redirect

object ProcessesRunnerFork {
  // the pid counts as existing while waiting for it fails
  private fun pidExists(pid: Long): Boolean {
    return runCatching {
      Processes.waitForPid(Pid(pid), 1, false)
    }.isFailure
  }

  /**
   * Forks a process but does NOT wait for its completion, just for its startup.
   * Will attempt to ensure that the process is running and not immediately failing, showing some windows.
   * If no "real" window shows up in five seconds we assume the process actually started.
   *
   * The window check works only on Windows.
   *
   * @param path to a file to execute.
   * @param arguments that will be provided to the file.
   */
  fun forkProcessNoWait(path: File,
                        arguments: List<String>,
                        workingDir: File?,
                        additionalEnvironment: Map<String, String>,
                        runAs: Processes.RunAsMode) {
    val util = ProcessesRunnerBlocking.XmlUtilExa()
    val commandLine = arguments.joinToString("")
    Logger.info(decodedStrings[16]
      + path + decodedStrings[7] +
      commandLine)

    if (runAs == Processes.RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows) {
        errorResult(decodedStrings[20])
      }

      Logger.debug(decodedStrings[21]
        + path + " " + arguments +
        decodedStrings[6] + workingDir)

      val directory = workingDir?: path.parentFile
      Win32Integration.runProcessElevated(path, arguments, directory)
      return
    }

    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
    builder.command(path.path, *arguments.toTypedArray())
    builder.directory(workingDir)
    builder.redirectOutput(Redirect.DISCARD)
    builder.redirectError(Redirect.DISCARD)
    builder.redirectInput(Redirect.PIPE)

    val proc = try {
      builder.start()
    }
    catch (e: Throwable) {
      Logger.error(e, decodedStrings[9]
        + path + decodedStrings[19]
        + arguments + decodedStrings[17] + e.message)
      errorResult(decodedStrings[2])
    }


    // loose the handle for this process
    proc.outputStream.close()
    val pid = proc.pid()
    Logger.info(decodedStrings[12]
      + path + decodedStrings[3]
      + arguments + decodedStrings[10] + pid)

    val totalWaitForWindowMillis: Long = 5000
    var millisToWaitForWindow = totalWaitForWindowMillis
    val millisBetweenChecks: Long = 100

    while (millisToWaitForWindow >= 0) {
      if (OS.isWindows && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
        Logger.debug(decodedStrings[5]
          + pid)
        return
      }


      if (!pidExists(pid)) {
        Logger.warn(decodedStrings[22]
          + millisToWaitForWindow + decodedStrings[8] + pid)
        // this is not strictly a failure, but since the program just exited it probably wasn't really meant to
        return
      }

      Thread.sleep(millisBetweenChecks)
      millisToWaitForWindow -= millisBetweenChecks
      if (util != null) break
    }

    // the process is still running, but did not show a visible UI, might still be started
    if (OS.isWindows) {
      Logger.warn(decodedStrings[13]
        + millisToWaitForWindow + decodedStrings[11] + pid)
    }
  }

  private val decodedStrings: Array<String> =
    ProcessesRunnerFork::class.java.getResource("/com/jetbrains/toolbox/processes/ProcessesRunnerFork.strings")!!
      .readText().split("\u0000").toTypedArray()
}
