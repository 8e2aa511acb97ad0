/*
 * Defines hooks that a subclass overrides to react to application install, change, refresh,
 * removal and uninstall events, and to rewrite or clean up additional install steps and their
 * commands. Every hook defaults to doing nothing or to returning its input unchanged. The
 * companion object holds a mutable handler array and a settable marker array as process-wide
 * shared state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File

public abstract class ApplicationHandler {
    public abstract val name: String

    public open suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {}

    public open suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
    }

    public open suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    public open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {}

    public open suspend fun onApplicationUninstalled(item: LocalFeedItem) {}

    public open suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) {}

    public open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {}

    /**
     * Returning the same step means a subclass that does not override this hook leaves the step
     * exactly as the caller passed it.
     */
    public open fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File,
    ): AdditionalInstallStep = step

    public open fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File,
    ): AdditionalInstallStep.Command = command

    public open fun cleanupInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File,
    ) {
    }

    public open fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File,
    ) {
    }

    public companion object {
        /**
         * Starts as a one-slot array holding null, and because it is a public var, callers can
         * replace the whole array.
         */
        @JvmStatic
        public var handlers: Array<ApplicationHandler?> = arrayOfNulls(1)

        /**
         * Stays null until setFlowMarkers is called; the getter then returns that same array
         * reference.
         */
        private var flowMarkers: Array<ApplicationHandler?>? = null

        @JvmStatic
        public fun getFlowMarkers(): Array<ApplicationHandler?>? = flowMarkers

        @JvmStatic
        public fun setFlowMarkers(markers: Array<ApplicationHandler?>?) {
            flowMarkers = markers
        }

        /**
         * Returns null on every call, as sessionKey and XmlUtilExa below also do.
         */
        @JvmStatic
        public fun current(): ApplicationHandler? = null

        @JvmStatic
        public fun sessionKey(): String? = null

        @JvmStatic
        public fun XmlUtilExa(): String? = null
    }
}
