/*
 * Merges the projects reported by every source into one filtered list and publishes it as a state
 * flow of sorted entries. Changes in any source flow, in the dominating local items or in the
 * projects settings all lead to updateProjects. updateProjects reads the current value of every
 * source, runs the filter pipeline and emits only when the result differs deeply from the last
 * one. A separate collector reports project statuses once the state has been quiet for 30 seconds.
 * By default all coroutines run under a supervisor job on the IO dispatcher, so one failing child
 * does not cancel the others.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.ProjectsHelper
import com.jetbrains.toolbox.ProjectsUpdateReason
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.deepEquals
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class ProjectsManagerImpl(
  private val projectSources: List<ProjectSource>,
  private val settingsManager: SettingsManager,
  val statisticsManager: StatisticsManager,
  private val spaceVcsInfoProvider: SpaceVcsInfoProvider,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectsManager, CoroutineScope {
  /**
   * The last published, unsorted list. It is compared with deepEquals, so an identical recompute
   * emits nothing.
   */
  var projects = listOf<Project>()
    private set
  /**
   * Holds only entries whose activation has a non-empty dominates list. filter reads it through
   * addDominates.
   */
  private var dominatingItems = listOf<ApplicationManagerModelLocalEntry>()

  private val _state = MutableStateFlow(listOf<ApplicationManagerModelProjectEntry>())

  override val state: StateFlow<List<ApplicationManagerModelProjectEntry>> = _state.asStateFlow()

  init {
    projectSources.forEach { source ->
      launch {
        // If the source emits again, collectLatest cancels a running update, and the new update
        // reads every source's current value, not just this one.
        source.projects.collectLatest {
          updateProjects()
        }
      }
    }

    launch {
      // A status is reported only after 30000 ms with no new emission. For example, emissions at 0
      // s and 10 s give one report at 40 s, with the second list.
      state.debounce(30_000L).collect {
        statisticsManager.reportProjectStatuses(it)
      }
    }
  }

  suspend fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
    // Items with a null activation, or a null or empty dominates list, are dropped.
    val dominatingItems = items.filter { !it.localItem.feedItem.activation?.dominates.isNullOrEmpty() }
    // jb is true when the filtered list differs from the stored one. Equal lists skip both the log
    // and the recompute.
    val jb = !this.dominatingItems.deepEquals(dominatingItems)

    if (jb) {
      this.dominatingItems = dominatingItems
      val update = ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED
      Logger.info(STRINGS[9] + update)
      updateProjects()
    }
  }

  suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) {
    coroutineScope {

      // Only the projects part of the settings is compared, so changes to other fields trigger no
      // update here.
      if (oldSettings.projects != newSettings.projects) {
        val update = ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED
        Logger.info(SettingsChangeStrings.STRINGS[1] + update)
        updateProjects()
      }

    }
  }

  /**
   * A failing source is logged and the loop goes on with the next one. Nothing is returned, so new
   * results reach the list only through the source flows collected in init.
   */
  override suspend fun refresh() {
    projectSources.forEach { source ->
      try {
        source.forcedSearch()
      } catch (e: Throwable) {
        Logger.error(e, "$source" + STRINGS[0])
      }
    }
  }

  private suspend fun updateProjects() {
    val start = Instant.now()
    val sourceProjects = mutableListOf<Project>()

    // Sources are concatenated in list order before merging.
    projectSources.forEach { source ->
      sourceProjects.addAll(source.projects.value)
    }

    val newProjects = filter(sourceProjects)

    if (!projects.deepEquals(newProjects)) {
      projects = newProjects
      // The entries are sorted, so the emitted order does not depend on source order, while
      // projects keeps the pipeline order.
      _state.emit(projects.map { it.fromProject() }.sorted())
    }

    val end = Instant.now()
    val elapsed = ChronoUnit.MILLIS.between(start, end)
    // This is logged on every call, including those that emit nothing.
    Logger.info(STRINGS[3] + elapsed + STRINGS[8] + newProjects.size + STRINGS[4])
  }

  /**
   * Duplicates are merged first, so hidden and favorite flags apply once per project. Hidden
   * projects are removed before favorites, defaults, dominates and VCS data are added, and Space
   * merging comes last.
   */
  suspend fun filter(projects: List<Project>): List<Project> = with(ProjectsHelper) {
    val favoriteProjects = settingsManager.settings.value.favoriteProjects
    val hiddenProjects = settingsManager.settings.value.hiddenProjects

    val listWithoutRepeats = projects.mergeProjects()
    val hiddenFreshedList = listWithoutRepeats.updateHidden(hiddenProjects, settingsManager)
    val noHiddenList = hiddenFreshedList.removeHidden(hiddenProjects)
    val favoriteList = noHiddenList.setupFavorites(favoriteProjects)
    val openableProjects = favoriteList.setDefaultOpenItems(settingsManager.settings.value)
    val dominatedProjects = openableProjects.addDominates(dominatingItems)
    val projectsWithExistingGitVcs = dominatedProjects.addExistingGitVcs()
    return projectsWithExistingGitVcs.mergeWithSpaceProjects()
  }

  /**
   * Each non-Space project gains VCS items from the Space projects that match its remote URLs; the
   * items are added to that project in place. The result lists non-Space projects first, then
   * Space ones.
   */
  private suspend fun List<Project>.mergeWithSpaceProjects(): List<Project> {
    val spaceProjects = this.filter { it.type == ProjectType.Space }
    val productionProjects = this.filter { it.type != ProjectType.Space }

    productionProjects.forEach { project ->
      val repositories = project.getVcsInfo().map { it.getRemoteUrl() }

      spaceVcsInfoProvider
        .provideInfosIfExist(spaceProjects, repositories)
        .forEach { project.addVcsItem(it) }
    }


    return productionProjects + spaceProjects
  }

  /**
   * Searches the unsorted projects list and returns the first project with any similar VCS info,
   * or null if none matches.
   */
  fun getProjectByVcsInfo(vcsInfo: VcsInfo): Project? = projects.firstOrNull {
    it.getVcsInfo().any { i ->
      i.isSimilar(vcsInfo)
    }
  }

  // Encoded log message fragments, decoded once when the settings change handler is first used
  private object SettingsChangeStrings {
    private val MASKS = intArrayOf(20, 68, 29, 30, 108, 108, 81)

    val STRINGS: Array<String> = decodeTable()

    private fun decodeTable(): Array<String> {
      val strings = Array(2) { "" }
      var count = 0
      val data = ""
      var length = '/'.code
      var offset = -1
      while (true) {
        offset++
        strings[count++] = decode(26, data.substring(offset, offset + length), 0x51, MASKS)
        offset += length
        if (offset >= data.length) break
        length = data[offset].code
      }
      return strings
    }
  }

  private companion object {
    private val MASKS = intArrayOf(93, 88, 66, 46, 45, 89, 37)

    // Encoded log message fragments; each entry is prefixed by its length
    val STRINGS: Array<String> = decodeTable()

    /**
     * Each entry's length is read from the character just before it. After the first data block
     * runs out, a second block is decoded with another key, then the loop stops.
     */
    private fun decodeTable(): Array<String> {
      val strings = Array(13) { "" }
      var count = 0
      var data = ""
      var key = 118
      var length = '\u0018'.code
      var offset = -1
      var secondPart = false
      while (true) {
        offset++
        strings[count++] = decode(key, data.substring(offset, offset + length), 0x25, MASKS)
        offset += length
        if (offset < data.length) {
          length = data[offset].code
          continue
        }
        if (secondPart) break
        secondPart = true
        data = ""
        key = 18
        length = '\u0011'.code
        offset = -1
      }
      return strings
    }

    /**
     * Each character is XORed with key xor masks[index % 7]. A one-character text is first XORed
     * with singleCharMask as well. The result is interned.
     */
    fun decode(key: Int, text: String, singleCharMask: Int, masks: IntArray): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
