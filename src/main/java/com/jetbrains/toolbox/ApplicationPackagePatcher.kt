/*
 * Builds a new application install by copying an existing local build into a target directory and
 * applying downloaded patches on top of it. execute checks the base build, copies its tree, lets
 * every handler clean the copied image, then applies the patches in list order. A patch is either
 * a zip archive extracted over the target or an external command. That command gets the patch file
 * and the target directory as its last two arguments, and its output lines are matched against
 * stop-word regexes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.PatchAssertsStopwords
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

class ApplicationPackagePatcher(
    private val baseItem: LocalFeedItem,
    private val patches: List<Pair<RemotePatchItem, File>>,
    private val targetDir: File,
    private val handlers: List<ApplicationHandler>,
) {
    fun execute() {
        val baseDir = File(baseItem.installDir)
        // Detected builds, invalid items and a missing install directory are rejected before
        // anything is written to the target.
        if (!isValidBaseItem(baseItem)) error("Base build cannot be patched: $baseItem")

        Logger.info("Copying base build $baseDir to $targetDir")
        copyTree(baseDir.toPath(), targetDir.toPath())

        // Handlers see the copy, not the original: applicationDir keeps its position relative to
        // installDir but is rebased onto targetDir, e.g. installDir /a, applicationDir /a/app and
        // targetDir /t give /t/app.
        val baseImage = object : LiteLocalFeedItem {
            override val feedItem: RemoteFeedItem = baseItem.feedItem
            override val applicationDir: File = targetDir.resolve(baseItem.applicationDir.relativeTo(baseDir))
        }
        handlers.forEach { it.cleanupBaseImageBeforePatch(baseImage) }

        // Each patch is applied to the output of the previous one, in list order.
        for ((patch, file) in patches) {
            Logger.info("Applying patch ${patch.buildFrom} -> ${patch.buildTo} from $file")
            applyPatch(patch, file, targetDir)
        }
    }

    companion object {
        fun isValidBaseItem(item: LocalFeedItem): Boolean =
            !item.isDetected && item.isValid && File(item.installDir).isDirectory

        fun isValidPatchItem(item: RemotePatchItem): Boolean = item.isValid()

        fun applyPatch(patch: RemotePatchItem, file: File, targetDir: File) =
            applyPatch(patch.command, patch.asserts?.stopwords, file, targetDir)

        internal fun applyPatch(command: List<String>, stopwords: PatchAssertsStopwords?, file: File, targetDir: File) {
            // An empty command means the patch file is a zip archive whose entries overwrite files
            // in the target.
            if (command.isEmpty()) {
                unpackOver(file, targetDir)
            } else {
                runPatchCommand(command, stopwords, file, targetDir)
            }
        }

        private fun runPatchCommand(command: List<String>, stopwords: PatchAssertsStopwords?, file: File, targetDir: File) {
            // Filters on both streams set this flag through the shared callback; it is read only
            // after both streams are fully drained.
            var stopWordDetected = false
            val onStopWord = { stopWordDetected = true }
            // Without configured stop words the list falls back to a single
            // StopWordsFilterNullCheck, so every line still passes through one filter.
            val stdoutFilters = stopwords?.stdout.orEmpty().map { StopWordsFilterMatch(Regex(it), onStopWord) }
                .ifEmpty { listOf(StopWordsFilterNullCheck) }
            val stderrFilters = stopwords?.stderr.orEmpty().map { StopWordsFilterMatch(Regex(it), onStopWord) }
                .ifEmpty { listOf(StopWordsFilterNullCheck) }

            val process = ProcessBuilder(command + listOf(file.absolutePath, targetDir.absolutePath))
                .directory(targetDir)
                .start()
            // Closing stdin up front means the command sees end of input instead of waiting on it.
            process.outputStream.close()
            // stderr is drained on its own thread while stdout is read here, so neither pipe can
            // fill up and stall the process.
            val stderrReader = thread(name = "patch stderr") { forEachLine(process.errorStream, stderrFilters) }
            forEachLine(process.inputStream, stdoutFilters)
            // Joining before waitFor ensures every stderr line has been filtered before the flag
            // is checked.
            stderrReader.join()
            val exitCode = process.waitFor()

            // A non-zero exit fails first; a zero exit still fails if any stop word matched.
            if (exitCode != 0) error("Patch command exited with $exitCode: $command")
            if (stopWordDetected) error("Patch command reported a failure: $command")
        }

        private fun forEachLine(stream: InputStream, filters: List<(String) -> Unit>) {
            stream.bufferedReader().useLines { lines ->
                lines.forEach { line -> filters.forEach { it(line) } }
            }
        }

        private fun unpackOver(file: File, targetDir: File) {
            // Normalizing both the root and each resolved entry lets the startsWith check reject
            // entries such as ../x that would land outside the target.
            val root = targetDir.toPath().toAbsolutePath().normalize()
            ZipInputStream(file.inputStream().buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val target = root.resolve(entry.name).normalize()
                    if (!target.startsWith(root)) error("Patch entry is outside of target directory: ${entry.name}")
                    if (entry.isDirectory) {
                        Files.createDirectories(target)
                    } else {
                        Files.createDirectories(target.parent)
                        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }

        private fun copyTree(source: Path, target: Path) {
            Files.walk(source).use { paths ->
                paths.forEach { path ->
                    val destination = target.resolve(source.relativize(path).toString())
                    // Files.walk visits a directory before its contents, so parents exist before
                    // files are copied; symlinks are copied as links, not followed.
                    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                        Files.createDirectories(destination)
                    } else {
                        Files.copy(
                            path, destination,
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS,
                        )
                    }
                }
            }
        }
    }
}
