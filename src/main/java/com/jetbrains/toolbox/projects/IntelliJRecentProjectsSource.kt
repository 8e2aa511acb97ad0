/*
 * Keeps a StateFlow of recent local projects read from IntelliJ-platform configuration files. An
 * init coroutine combines the local and detected application lists and reruns a search on each
 * change. A search resolves each IntelliJ-platform item's config directory, parses the matching
 * recentProjects.xml files, keeps only folders that still exist and publishes the result.
 * forcedSearch starts the same search from the current lists outside that stream. A mutex
 * serializes all searches, so two searches never write the project list at the same time.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.LocalFeedItemsProvider
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import java.io.File
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * The config-directory resolver can be swapped in the constructor; by default it uses
 * IntelliJSettings. The default context runs file reading on the IO dispatcher, and the
 * SupervisorJob keeps one failed search from cancelling the collector or later searches.
 */
class IntelliJRecentProjectsSource(
    private val applications: LocalFeedItemsProvider,
    private val osIntegrationManager: OSIntegrationManager,
    private val configDirectory: (LocalFeedItem) -> File? = { IntelliJSettings.resolveIntellijConfigDirectory(it) },
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectSource, CoroutineScope {

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    override val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    private val lock = Mutex()

    init {
        // Collection starts as soon as the object is constructed. collectLatest drops a pending
        // search when newer lists arrive before it has run.
        launch {
            combine(applications.localItems, applications.detectedItems) { local, detected -> local + detected }
                .collectLatest { search(it) }
        }
    }

    override fun forcedSearch() {
        launch { search(applications.localItems.value + applications.detectedItems.value) }
    }

    // Items whose feed item has no IntelliJ platform are skipped. The published list replaces the
    // previous one as a whole.
    private suspend fun search(items: List<LocalFeedItem>) = lock.withLock {
        _projects.value = items.filter { it.feedItem.intelliJPlatform != null }.flatMap { readProjects(it) }
    }

    private fun readProjects(item: LocalFeedItem): List<Project> {
        // An exception while resolving the directory is logged and treated like a null result, so
        // one broken item yields no projects instead of failing the whole search.
        val configDir = try {
            configDirectory(item)
        } catch (e: Throwable) {
            Logger.warn(e) { "No config directory for $item" }
            null
        } ?: return emptyList()

        // The config directory path with a trailing wildcard is passed together with the
        // recentProjects.xml file name, so matching sibling directories are searched as well.
        val files = osIntegrationManager.getOldConfigPaths(listOf(configDir.path + "*"), CONFIGURATION)
        return files.flatMap { readRecentProjects(File(it)) }.mapNotNull { (path, openedAt) ->
            val folder = File(path)
            // Projects whose folder no longer exists are dropped.
            if (!folder.exists()) return@mapNotNull null
            Project(
                name = folder.name,
                fullPath = folder.absolutePath,
                displayPath = displayPath(folder),
                lastModified = openedAt ?: Instant.ofEpochMilli(folder.lastModified()),
                type = ProjectType.Local
            ).apply { appendOpenItem(OpenItem.fromFeedItem(item, "")) }
        }
    }

    // Paths under the user's home are shown with a tilde. With home /home/u, /home/u/work/app
    // becomes ~/work/app. Appending the separator keeps /home/u2/x unchanged instead of turning it
    // into ~2/x.
    private fun displayPath(folder: File): String {
        val home = System.getProperty("user.home")
        return if (folder.absolutePath.startsWith(home + File.separator)) "~" + folder.absolutePath.removePrefix(home)
        else folder.absolutePath
    }

    companion object {
        private val CONFIGURATION = IntelliJConfiguration(recentProjectsFilename = "recentProjects.xml")

        private const val USER_HOME_MACRO = "\$USER_HOME\$"

        /**
         * An unreadable or unparsable file is logged and contributes nothing. Results are pairs of
         * a path and an optional open time.
         */
        private fun readRecentProjects(file: File): List<Pair<String, Instant?>> {
            if (!file.isFile) return emptyList()
            val document = try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
            } catch (e: Exception) {
                Logger.warn(e) { "Can't read $file" }
                return emptyList()
            }
            val home = System.getProperty("user.home")
            val options = document.getElementsByTagName("option").elements()

            // the current form: a map of project paths to what the IDE recorded about them
            val described = options.filter { it.getAttribute("name") == "additionalInfo" }
                .flatMap { it.getElementsByTagName("entry").elements() }
                .map { entry ->
                    val times = entry.getElementsByTagName("option").elements()
                        .filter { it.getAttribute("name") in TIMESTAMPS }
                        .mapNotNull { it.getAttribute("value").toLongOrNull()?.takeIf { time -> time > 0 } }
                    // Only the two TIMESTAMPS options count, and values that do not parse or are
                    // not positive are ignored. With projectOpenTimestamp 1700000000000 and
                    // activationTimestamp 0, the time is 1700000000000 ms; with neither option
                    // valid, it is null.
                    entry.getAttribute("key") to times.maxOrNull()?.let(Instant::ofEpochMilli)
                }
            // the older form: a plain list of paths
            val listed = options.filter { it.getAttribute("name") == "recentPaths" }
                .flatMap { it.getElementsByTagName("option").elements() }
                .map { it.getAttribute("value") to null }

            // Timestamped entries come before plain ones, so distinctBy keeps a path's timed entry
            // over its untimed duplicate. The $USER_HOME$ macro is expanded before deduplication,
            // so the same folder written with and without the macro collapses into one entry.
            // Blank paths are removed.
            return (described + listed)
                .filter { it.first.isNotBlank() }
                .map { (path, time) -> path.replace(USER_HOME_MACRO, home) to time }
                .distinctBy { it.first }
        }

        private val TIMESTAMPS = setOf("projectOpenTimestamp", "activationTimestamp")

        /**
         * Only element nodes are kept; text and other node kinds in the list are skipped.
         */
        private fun org.w3c.dom.NodeList.elements(): List<Element> = (0 until length).mapNotNull { item(it) as? Element }
    }
}
