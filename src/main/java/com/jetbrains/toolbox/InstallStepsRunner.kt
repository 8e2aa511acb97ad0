/*
 * Runs the extra steps that a feed item declares for one install stage. run picks the stage's step
 * list and per-step settings, keeps the enabled steps and runs them in order. For each step,
 * runStep lets every handler rewrite the step, then runs its commands. runCommand likewise lets
 * every handler rewrite a command before it launches the executable from the install directory.
 * Each step gets fresh temp and log directories, and the handlers' cleanup hooks run in finally
 * blocks before those directories are deleted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class InstallStepsRunner(
    private val handlers: List<ApplicationHandler>,
    private val channelSettings: ChannelSettingsManagerBase,
) {

    // A step runs as the channel's settings say, else as the feed says
    suspend fun run(stage: InstallStage, item: LocalFeedItem) {
        val settings = channelSettings.loadChannelSettings(item)
        val (steps, stepSettings) = when (stage) {
            InstallStage.POST_INSTALL -> item.feedItem.getPostInstallSteps() to settings?.afterInstallStepSettings
            InstallStage.BEFORE_UNINSTALL -> item.feedItem.getBeforeUninstallSteps() to settings?.beforeUninstallStepSettings
        }
        // A channel setting for the step's id overrides the feed's enabled flag. With no channel
        // settings, or no entry for that id, the feed's own flag decides.
        steps.filter { stepSettings?.get(it.id)?.enabled ?: it.enabled }.forEach { step ->
            try {
                runStep(stage, item, step)
            } catch (t: Throwable) {
                // A failure in a required step goes to errorResult with its cause. Otherwise the
                // failure is only logged as a warning, and the remaining enabled steps still run.
                if (step.required) errorResult("Install step ${step.id} of $item failed: ${t.message}", t)
                Logger.warn(t, "Optional install step ${step.id} of $item failed")
            }
        }
    }

    private fun runStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep) {
        val tempDir = Files.createTempDirectory("install-step").toFile()
        val logsDir = Files.createTempDirectory("install-step-logs").toFile()
        var processed = step
        try {
            // Handlers are chained: each one receives the step as returned by the previous one, so
            // the order of the handler list matters.
            handlers.forEach { processed = it.processInstallStep(stage, item, processed, tempDir, logsDir) }
            processed.getCommands().forEach { runCommand(stage, item, processed, it, tempDir, logsDir) }
        } finally {
            // Cleanup receives the last processed value, which may be only partly processed if a
            // handler threw. It runs before the temp and log directories are deleted, so handlers
            // can still read them.
            handlers.forEach { it.cleanupInstallStep(stage, item, processed, tempDir, logsDir) }
            tempDir.deleteRecursively()
            logsDir.deleteRecursively()
        }
    }

    private fun runCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File,
    ) {
        var processed = command
        try {
            handlers.forEach { processed = it.processInstallStepCommand(stage, item, step, processed, tempDir, logsDir) }
            val installDir = File(item.installDir)
            Logger.info("Install step ${step.id} of $item runs ${processed.executable} ${processed.arguments}")
            // The executable path is resolved against the install directory, which is also the
            // process's working directory.
            Processes.executeProcessAndWait(
                installDir.resolve(processed.executable),
                processed.arguments,
                installDir,
                processed.additionalEnvironmentVariables,
            )
        } finally {
            handlers.forEach { it.cleanupInstallStepCommand(stage, item, step, processed, tempDir, logsDir) }
        }
    }
}
