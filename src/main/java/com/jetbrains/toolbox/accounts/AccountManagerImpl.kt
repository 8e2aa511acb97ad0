/*
 * Keeps the accounts of several providers in one combined flow, saves them to a JSON file, and
 * sends URIs to the provider that can handle them. The init block merges each provider's account
 * flow into one StateFlow and their auth events into one SharedFlow, both started eagerly in this
 * object's scope. A startup coroutine loads the file into the providers, rewrites tokens on
 * Windows and reports user states. It then writes the file on every change to the accounts. A
 * mutex keeps file reads and writes apart, and a scheduler refreshes providers and reports
 * statistics.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class AccountManagerImpl(
  private val accountsFile: File,
  @Deprecated("Temporary solution")
  private val windowsKeychainFixer: WindowsKeychainFixer,
  backgroundTaskScheduler: BackgroundTaskScheduler,

  providers: List<AccountProvider<out Account, out SecureAccountToken>>,
  val statisticsManager: StatisticsManager,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : AccountManager {

  /**
   * The unchecked cast drops the out-projection so accounts and tokens can be passed back into
   * providers; nothing checks it at runtime.
   */
  @Suppress("UNCHECKED_CAST")
  override val providers = providers as List<AccountProvider<Account, SecureAccountToken>>

  private val accountFileMutex = Mutex()
  val accounts: StateFlow<List<Account>>

  override val authEvent: SharedFlow<AuthEvent>

  init {
    // Whenever any provider emits, the whole list is rebuilt from every provider's current value,
    // so order follows the providers list: [a] and [b, c] give [a, b, c] whichever one changed.
    accounts = channelFlow {
      this@AccountManagerImpl.providers.forEach { provider ->
        launch {
          provider.accounts.collectLatest {
            send(this@AccountManagerImpl.providers.flatMap { m -> m.accounts.value })
          }
        }
      }
    }.stateIn(this, SharingStarted.Eagerly, emptyList())

    // The merged events are shared with no replay, so a subscriber only sees events emitted after
    // it subscribes.
    authEvent = this.providers.map { it.authEvent }
      .merge()
      .shareIn(this, SharingStarted.Eagerly)

    // Loading comes before the collection below, so this coroutine reads the file before it first
    // writes to it.
    launch {
      loadAccounts()
      fixTokens()
      delay(10)
      statisticsManager.reportUserStates(this@AccountManagerImpl)
      // collectLatest lets a newer list cancel a store that is still waiting for the mutex.
      accounts.collectLatest {
        storeAccounts(it)
      }
    }

    // The refresh runs once right away and then again on the 30_000 interval.
    backgroundTaskScheduler.runAndSchedule(30_000) {
      this@AccountManagerImpl.providers.forEach {
        it.refreshIfNeeded()
      }
    }

    backgroundTaskScheduler.schedule {
      statisticsManager.reportUserStates(this@AccountManagerImpl)
    }
  }

  private fun fixTokens() {
    if (!OS.isWindows) return
    this.windowsKeychainFixer.rewriteTokens(providers)
  }

  /**
   * A missing file, a read error or a parse error are all caught as Throwable, logged and replaced
   * by an empty AccountsJson, as an empty file is.
   */
  private fun loadAccountsJson(): AccountsJson {
    return try {
      val accountsJsonContent = accountsFile.readText()
      if (accountsJsonContent.isEmpty()) {
        AccountsJson()
      } else {
        jsonx.decodeFromString(AccountsJson.serializer(), accountsJsonContent)
      }
    } catch (e: Throwable) {
      Logger.warn(strings[3] + e.message)
      AccountsJson()
    }
  }

  private suspend fun loadAccounts() = accountFileMutex.withLock {
    // The full list from the file is offered to every provider in turn.
    val refreshedAccounts = loadAccountsJson().accounts

    providers.forEach {
      it.tryLoadAccounts(refreshedAccounts)
    }
  }

  internal suspend fun storeAccounts(accounts: List<Account>) = accountFileMutex.withLock {
    // No file is created just to hold nothing, but once the file exists an empty list is still
    // written, so removed accounts are cleared.
    if (accounts.isEmpty() && !accountsFile.exists()) {
      Logger.info(strings[14])
      return@withLock
    }

    Logger.info(strings[0] + accounts.joinToString { "${it::class.simpleName}${accountLabels[0]}${it.id}" })

    // Writing uses accountJson, while reading in loadAccountsJson uses jsonx.
    val content = accountJson.encodeToString(AccountsJson.serializer(), AccountsJson(accounts))
    accountsFile.writeText(content)
  }

  fun canHandle(uri: URI): Boolean {
    return providers.any { it.canHandle(uri) }
  }

  suspend fun handle(uri: URI) {
    // The first provider whose canHandle is true wins; this is the same test canHandle uses, so
    // handle does nothing when canHandle returns false.
    val provider = providers.find { it.canHandle(uri) }
    if (provider != null) {
      Logger.debug(strings[9] + provider.displayName + strings[8] + uri)
    } else {
      Logger.debug(strings[2] + uri)
    }

    provider?.handle(uri)
  }

  companion object {
    // Messages are stored packed and XOR-encoded; they are unpacked once when the class loads.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      // Fifteen slots are filled over two passes, each with its own key and starting record
      // length; after each record, the next character gives the next record's length.
      val table = arrayOfNulls<String>(15)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunk = '\u0012'.code
      var key = 114
      var pos = -1
      var secondPass = false
      while (true) {
        pos++
        table[count++] = decodeString(key, toCharKey(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = packed[pos].code
          continue
        }
        if (secondPass) break
        secondPass = true
        packed = ""
        length = packed.length
        chunk = '\u0010'.code
        pos = -1
        key = 60
      }
      table as Array<String>
    }

    /**
     * Lenient parsing that ignores unknown keys; encodeDefaults also writes fields that still hold
     * their default values.
     */
    private val accountJson = Json {
      ignoreUnknownKeys = true
      isLenient = true
      encodeDefaults = true
    }

    @Suppress("UNCHECKED_CAST")
    private val accountLabels: Array<String> = run {
      val table = arrayOfNulls<String>(2)
      var count = 0
      val packed = ""
      val length = packed.length
      var chunk = '\u0002'.code
      var pos = -1
      while (true) {
        pos++
        table[count++] = decodeLabel(90, toLabelChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = packed[pos].code
      }
      table as Array<String>
    }

    /**
     * Only a one-character record gets this extra XOR on its single character; longer records pass
     * through unchanged.
     */
    private fun toCharKey(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x32).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key XORed with a mask that repeats every seven positions.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 19
          1 -> 110
          2 -> 72
          3 -> 27
          4 -> 108
          5 -> 112
          else -> 50
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun toLabelChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2c).toChar()
      }
      return chars
    }

    private fun decodeLabel(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 53
          1 -> 37
          2 -> 79
          3 -> 85
          4 -> 123
          5 -> 103
          else -> 44
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
