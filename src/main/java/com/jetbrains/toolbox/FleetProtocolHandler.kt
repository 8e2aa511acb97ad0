/*
 * Handles Fleet links: it finds or installs the build named in the query, then hands the link to
 * an already running instance over a local socket or starts the build with the link. Running
 * instances are found by matching process ids against file names in a directory under the platform
 * config path, then reading the matching file as JSON. Strings are built at load time from
 * length-prefixed chunks, each XOR-decoded with a key and a seven-entry mask.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fleet.OpenUrlRequest
import com.jetbrains.toolbox.fleet.ProcData
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Both packed blobs fill one table in order, so later indices come from the second blob.
 */
private val strings: Array<String> = ArrayList<String>().apply {
  unpack(this, "", 16, 97)
  unpack(this, "", 7, 119)
}.toTypedArray()

private val FLEET_PAGE = strings[4]

/**
 * macOS joins the home directory with macDir. Windows uses winVar or a home-based default, and
 * Linux uses xdgVar or home plus xdgDfl. Empty subdirectories are not appended.
 */
internal fun platformPath(
  macDir: String,
  winVar: String,
  winSub: String,
  xdgVar: String,
  xdgDfl: String,
  xdgSub: String
): String {
  val homeDir: String? = System.getProperty(strings[5])
  return when {
    OS.isMac -> homeDir + strings[10] + macDir + strings[9]
    OS.isWindows -> {
      // An unset or empty variable falls back to a home-relative path whose last part depends on
      // the variable's prefix.
      val base = (System.getenv(winVar).takeUnless { it.isNullOrEmpty() }
        ?: (homeDir + strings[12] + (if (winVar.startsWith(strings[7])) strings[6] else strings[11]))) + strings[0]
      if (winSub.isNotEmpty()) base + winSub else base
    }
    OS.isLinux -> {
      val base = (System.getenv(xdgVar).takeUnless { it.isNullOrEmpty() }
        ?: (homeDir + xdgDfl)) + strings[2]
      if (xdgSub.isNotEmpty()) base + xdgSub else base
    }
    else -> error(strings[3])
  }
}

/**
 * Splits [packed] into length-prefixed chunks (the first chunk is [firstLength] long)
 * and appends each unmasked chunk to [out].
 */
private fun unpack(out: MutableList<String>, packed: String, firstLength: Int, key: Int) {
  var start = 0
  var count = firstLength
  while (true) {
    out += unmask(key, maskedChars(packed.substring(start, start + count)))
    start += count
    // The loop stops at exactly the end of the string; otherwise the next char gives the next
    // chunk's length.
    if (start >= packed.length) return
    count = packed[start].code
    start++
  }
}

/** Single-character inputs get an extra mask on their only character. */
private fun maskedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x43).toChar()
  }
  return chars
}

/** Reverses the position-dependent XOR masking of [chars] for the given [key]. */
private fun unmask(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 111
      1 -> 88
      2 -> 21
      3 -> 97
      4 -> 2
      5 -> 121
      else -> 67
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}

class FleetProtocolHandler(
  private val locals: LocalApplications,
  private val remote: RemoteApplications,
  private val pendingActions: ApplicationPendingActions,
  private val notifications: Notifications,
  private val uiGlobalState: UIGlobalState,
  private val fleetManager: FleetManager,
  private val applicationManager: ApplicationManager,
  private val osIntegrationManager: OSIntegrationManager,
) : ProtocolHandler {

  override fun canHandle(uri: URI): Boolean {
    return uri.host == fleetStrings[22]
  }

  override suspend fun handle(uri: URI) {
    val parameters = uri.parseQuery()
    // Links without the build parameter are ignored.
    val requiredBuild = parameters[fleetStrings[29]] ?: return

    locals.awaitInitialDetection()

    // When the build is not found locally, the list is refreshed and any install already running
    // for it is awaited, so the next lookup can find it instead of starting a second install.
    if (fleetManager.findRequiredBuild(requiredBuild) == null) {
      applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.INSTALL_VIA_LINK)

      // A build that is still being installed is awaited before looking it up again
      val existing = fleetManager.getInstalling(requiredBuild)
      if (existing != null) {
        uiGlobalState.showWindow()

        pendingActions.isUnderProgress(existing)?.awaitFinish()
      }
    }

    // Installation is tried only if the build is still missing after that wait.
    val app = fleetManager.findRequiredBuild(requiredBuild) ?: tryInstall(requiredBuild)

    if (app != null) {
      startFleetIfRequired(app, uri)
    }
  }

  private suspend fun tryInstall(requiredBuild: String): LocalFeedItem? {
    // Remote lookups wait for at least one feed update.
    remote.awaitFirstFeedUpdate()
    Logger.info(fleetStrings[1] + requiredBuild + fleetStrings[5])
    val installable = fleetManager.getRemote(requiredBuild)
    if (installable == null) {
      // With no build known anywhere a fixed URL is opened; otherwise an error names the missing
      // build.
      if (!fleetManager.isAnyBuildExists()) {
        osIntegrationManager.openUrl(fleetStrings[10])
        Logger.info(fleetStrings[25] + requiredBuild)
      }
      else {
        if (fleetManager.isAnyLocalBuildExists()) {
          Logger.info(fleetStrings[23])
        }
        if (fleetManager.isAnyRemoteBuildExists()) {
          Logger.info(fleetStrings[27])
        }

        val message = i18n.tr(fleetStrings[6], requiredBuild)
        notifications.showErrorMessage(message)
      }

      return null
    }
    else {
      uiGlobalState.showWindow()

      // After installing, older builds are removed and the build is looked up again; the result is
      // null if it is still absent.
      fleetManager.install(requiredBuild)
      fleetManager.removeOldBuilds(requiredBuild)
    }

    return fleetManager.findRequiredBuild(requiredBuild)
  }

  private suspend fun startFleetIfRequired(existing: LocalFeedItem, uri: URI) {
    var runNew = false

    val procData = getRunning(existing)
    if (procData == null) {
      runNew = true
    }
    else {
      // Hand the link over to the already running instance; start a new one if that fails
      runInterruptible(Dispatchers.IO) {
        try {
          // The request sends the link and the instance's secret from its process data as JSON to
          // its port on a fixed host.
          Socket(openUrlStrings[0], procData.port).use { s ->
            val outputStream = s.getOutputStream()

            val command = Json.encodeToString(OpenUrlRequest(uri.toString(), procData.secret)).apply {
              Logger.info("${openUrlStrings[1]}$uri${openUrlStrings[5]}$s")
            }
            outputStream.write(command.toByteArray(Charset.defaultCharset()))
            outputStream.flush()
          }
        }
        catch (u: Throwable) {
          Logger.info(u) { invokeMessage }
          // Any connection or write failure falls back to starting a new instance.
          runNew = true
        }
      }
    }

    if (runNew) {
      locals.run(existing).start(listOf(uri.toString()))
    }
  }

  private fun getRunning(existing: LocalFeedItem): ProcData? {
    val configPath = platformPath(fleetStrings[2], fleetStrings[32], "", fleetStrings[3], fleetStrings[8], "")

    val procDir = File(configPath, fleetStrings[7])
    // File names in that directory are treated as process ids; a missing directory gives an empty
    // set.
    val children = procDir.list()?.toSet() ?: emptySet<String>()

    // A process qualifies only if it is live, has a file there, and its command contains this
    // build's install directory; the first match is used.
    val dir = ProcessHandle.allProcesses()
      .filter {
        children.contains(it.pid().toString())
      }
      .filter {
        val start = it.info().command().orElse("")
        Logger.info("${fleetStrings[31]}$start${fleetStrings[0]}${existing.installDir}")
        start.contains(existing.installDir)
      }
      .findFirst()
      .map {
        jsonx.decodeFromString(ProcData.serializer(), File(procDir, it.pid().toString()).readText())
      }
      .orElse(null)

    Logger.info("${fleetStrings[24]}$dir")
    return dir
  }

  companion object {
    private val FLEET_MASKS = intArrayOf(117, 87, 122, 114, 106, 107, 25)
    private val OPEN_URL_MASKS = intArrayOf(106, 99, 73, 16, 42, 4, 1)
    private val MESSAGE_MASKS = intArrayOf(80, 114, 4, 88, 111, 39, 19)

    /**
     * Each table is decoded once when the companion initialises; count must equal the total chunk
     * count of both blobs.
     */
    private val fleetStrings: Array<String> = loadStrings(33, "", 21, 23, "", 26, 125, 0x19, FLEET_MASKS)
    private val openUrlStrings: Array<String> = loadStrings(6, "", 9, 124, "", 14, 104, 1, OPEN_URL_MASKS)
    private val invokeMessage: String = decode(90, flip("", 0x13), MESSAGE_MASKS)

    // Splits the encoded blobs into length-prefixed chunks and decodes each of them
    private fun loadStrings(
      count: Int,
      firstBlob: String,
      firstChunk: Int,
      firstKey: Int,
      secondBlob: String,
      secondChunk: Int,
      secondKey: Int,
      flipBit: Int,
      masks: IntArray,
    ): Array<String> {
      // Slots are filled in order across both blobs; the unchecked cast relies on every slot being
      // filled.
      val result = arrayOfNulls<String>(count)
      var filled = 0
      var blob = firstBlob
      var chunkLength = firstChunk
      var key = firstKey
      var inSecond = false
      // index starts at -1 and is incremented before each chunk, which skips the length char; the
      // first chunk starts at 0.
      var index = -1
      while (true) {
        index++
        result[filled++] = decode(key, flip(blob.substring(index, index + chunkLength), flipBit), masks)
        index += chunkLength
        if (index < blob.length) {
          chunkLength = blob[index].code
          continue
        }
        if (inSecond) {
          break
        }
        // Once the first blob is used up, the loop restarts on the second blob with its own first
        // length and key.
        blob = secondBlob
        chunkLength = secondChunk
        key = secondKey
        inSecond = true
        index = -1
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun flip(s: String, flipBit: Int): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor flipBit).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
      for (i in chars.indices) {
        // Position i uses key XOR masks[i % 7], so masks needs at least seven entries.
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
