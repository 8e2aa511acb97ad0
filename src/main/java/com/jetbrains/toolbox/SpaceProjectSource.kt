/*
 * Builds the list of Space repositories for every signed-in account and publishes it as a
 * StateFlow of projects. Each change in the account list, and each forcedSearch call, launches a
 * refresh that holds a mutex, queries every account inside one download session, turns each
 * repository into a Project and emits the combined list. A failed refresh logs the error and
 * leaves the last emitted list in place. getSshCloneUrl makes a single authenticated request with
 * its own session.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepo
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import java.time.Instant
import java.time.ZoneOffset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

/**
 * The default context pairs a SupervisorJob with the IO dispatcher, so one failed launched
 * coroutine does not cancel the scope or the accounts collector.
 */
class SpaceProjectSource(
  private val downloadManager: DownloadManager,
  private val spaceAccountProvider: SpaceAccountProvider,
  private val timeProvider: TimeProvider,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectSource, CoroutineScope {

  companion object {
    private val decodedStrings = arrayOf<String>(

    )
  }

  private object FindProjectsMessages {
    val messages = arrayOf<String>(

    )
  }

  private object AccountsLog {
    val logMessages = arrayOf<String>(

    )
  }

  /**
   * Serialises refreshes, so a refresh waits for the previous one and emissions never interleave.
   */
  private val myLock = Mutex()
  private val _projects = MutableStateFlow<List<Project>>(emptyList())

  private val projectsUrl = decodedStrings[15]

  init {
    launch {
      // collectLatest cancels only this block, but findProjects launches in the class scope, so a
      // refresh already started still runs when the accounts change again.
      spaceAccountProvider.accounts.collectLatest {
        Logger.info(AccountsLog.logMessages[1] + it.size)
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
      }
    }
  }

  override val projects: StateFlow<List<Project>>
    get() = _projects.asStateFlow()

  private fun findProjects(reason: ProjectsUpdateReason) {
    launch {
      myLock.withLock {
        // Any Throwable aborts this refresh without emitting, so subscribers keep the previous
        // list; withLock still releases the mutex on return@launch.
        val foundProjects = try {
          findProjects()
        } catch (t: Throwable) {
          Logger.error(t, FindProjectsMessages.messages[1])
          return@launch
        }

        _projects.emit(foundProjects)

        Logger.info(FindProjectsMessages.messages[0] + foundProjects.size + FindProjectsMessages.messages[3] + reason)
      }
    }
  }

  /**
   * The session is installed as a context element so projects() can read it back through
   * currentCoroutineContext().session.
   */
  private suspend fun findProjects() = withContext(downloadManager.createSession()) {
    val newProjects = mutableListOf<Project>()

    // The accounts are read once as a snapshot. A getToken exception escapes and aborts the whole
    // refresh, while request errors inside getData only empty that one account's list.
    val accounts = spaceAccountProvider.accounts.value

    accounts.forEach { spaceAccount ->
      val foundProjects = projects(spaceAccount)
      newProjects += foundProjects
    }

    return@withContext newProjects
  }

  private suspend fun projects(account: SpaceAccount): List<Project> {
    val token = spaceAccountProvider.getToken(account.id)
    val instanceUrl = account.instanceUrl
    val url = "$instanceUrl$projectsUrl"
    val data = getData(url, token, currentCoroutineContext().session, SpaceProjects.serializer())
    // A null result from a failed or undecodable request yields no projects for this account.
    val spaceProjects = data?.data ?: listOf()

    val repoProvider = RepoProvider(RepoType.Space, account.domain)

    return spaceProjects.flatMap { spaceProject ->
      spaceProject.repos.map { repo: SpaceRepo ->
        // Repositories without recorded activity are dated one year back
        val latestActivityTime = repo.latestActivity?.let { Instant.ofEpochMilli(it.timestamp) }
          ?: timeProvider.dateTimeNow().minusYears(1).toInstant(ZoneOffset.UTC)

        // The repository URL is the instance URL followed by the path that repoUrl builds from the
        // project id and repository name.
        Project(
          repo.name, spaceProject.name + decodedStrings[6] + repo.name, spaceProject.name, latestActivityTime, ProjectType.Space,
          vcsInfo = mutableListOf<VcsInfo>(SpaceVcsInfo(account, instanceUrl + repoUrl(spaceProject.id, repo.name), repoProvider, this@SpaceProjectSource))
        )
      }
    }
  }

    /**
     * Resolves the token inside a fresh session. Returns null when getData yields null or the
     * response has no sshUrl.
     */
    suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String? {
        val downloadSession = downloadManager.createSession()
        val token = withContext(downloadSession) { spaceAccountProvider.getToken(account.id) }

        val repoData = getData(repoUrl, token, downloadSession, SpaceRepoUrls.serializer())
        return repoData?.sshUrl
    }

  /**
   * The Authorization value is the token type and access token joined by a space. Any exception,
   * including a JSON decode failure, is logged as a warning and turned into null.
   */
  private suspend fun <T> getData(url: String, token: SecureAccountToken, session: DownloadSession, serializer: KSerializer<T>): T? {
      try {
          val headers = token.run { "$tokenType $accessToken" }
          val (result, byteArray) = session.getAsync(url, -1, null, headers)

          result.apply {
              // Failed and NotConnected results go through errorResult with the URL and error, so
              // the empty body is never decoded.
              if (this is DownloadResult.Failed) {
                  return errorResult(decodedStrings[4] + url + decodedStrings[8] + error)
              }
              if (this is DownloadResult.NotConnected) {
                  return errorResult(decodedStrings[2] + url + decodedStrings[13] + error)
              }
          }
          val data = jsonx.decodeFromString(serializer, byteArray.decodeToString())
          return data
      } catch (e: Throwable) {
          Logger.warn(decodedStrings[7] + e)
          return null
      }
  }

  private fun repoUrl(project: String, repository: String) = decodedStrings[0] + project + decodedStrings[3] +
    repository + decodedStrings[1]

  override fun forcedSearch() = findProjects(ProjectsUpdateReason.FORCED_UPDATE)
}
