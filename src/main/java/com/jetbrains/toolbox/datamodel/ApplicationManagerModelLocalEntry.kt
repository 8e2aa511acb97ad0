/*
 * Gathers the installed items of one local channel and the remote feed items offered for it, and
 * turns them into a model of the tool's state: active item, quality levels, update, skipped
 * update, rollback, downgrade and open items. Callers feed it in stages: local items through the
 * constructor and includeLocalItem, the active item through setRootFeedItem, settings and the
 * filter through loadSettings, then history, remote items, patches and open items. toJSON and the
 * getters then read the result. Several members use the root item with !! or the lateinit filter,
 * so setRootFeedItem and loadSettings must run before remote items, toJSON, equals or hashCode.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.AcceptionLevels
import com.jetbrains.toolbox.ApplicationHistory
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalApplicationsFilter
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.getPresentablePath

import java.io.File
import java.time.Instant
import java.util.Locale

import org.tinylog.kotlin.Logger

class ApplicationManagerModelLocalEntry(private val item: LocalFeedItem) {

  companion object {
    // String table decoded at class load: two blocks of length-prefixed, XOR-encoded entries
    private val STRINGS: List<String> = mutableListOf<String>().apply {
      decodeBlock("", 5, 117, this)
      decodeBlock("", 4, 53, this)
    }

    /**
     * Orders entries by index, then by the lowercased full name of the root item, then by channel
     * id; both branches of the last key yield the channel id.
     */
    val compareForFeed = compareBy<ApplicationManagerModelLocalEntry> { it.index }
      //guards all cases for entries with the same order
      .thenBy { it.rootItem.presentableFullName.lowercase(Locale.getDefault()) }
      .thenBy {
        // guards consistent ordering of detected items with the same name
        if (it.isDetected()) it.channelId
        else it.channelId
      }

    /**
     * Walks the encoded text as a run of entries: the first entry's length is given, and each
     * later length is read from the char just before that entry. Every entry is decoded with the
     * same key and appended in order, so later code can reach entries by position.
     */
    private fun decodeBlock(encoded: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var start = 0
      while (true) {
        into.add(decodeString(key, toXorChars(encoded.substring(start, start + length))))
        start += length
        if (start >= encoded.length) return
        // the next entry's length is stored in the char before it
        length = encoded[start].code
        start++
      }
    }

    /**
     * Only a one-char array gets its single char XORed with 0x5c; longer arrays are returned
     * unchanged.
     */
    private fun toXorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5c).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key XORed with one of seven masks, picked by the char's position
     * modulo 7. Results are interned, so equal decoded texts share one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 50
          1 -> 20
          2 -> 72
          3 -> 58
          4 -> 26
          5 -> 125
          else -> 92
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val myLocalChannel = item.channel

  /**
   * Set by loadSettings when the settings can't be parsed or the root item lacks a valid major
   * version or quality; isLegacy also looks at detection and installing.
   */
  private var myIsLegacyChannel = false

  /**
   * Keyed by quality order, so each order keeps one quality; a later item with the same order
   * replaces the stored quality. The map is filled from local items, remote items and the filter's
   * quality.
   */
  private val myQualityLevels: MutableMap<Int, ApplicationQuality> = linkedMapOf()
  private val myAllInstalledItems = mutableListOf<LocalFeedItem>()
  /**
   * While true, remote items are ignored and the entry is not reported as legacy.
   */
  var isInstalling: Boolean = false
  private var myExpiryDate: Instant = Instant.EPOCH
  private var myFallbackDate: Instant = Instant.EPOCH
  private var myIsLicenceRecurrent = false

  private var myRootFeedItem: LocalFeedItem? = null
  private var myDefaultUpdate: RemoteFeedItem? = null
  private lateinit var myRemoteFilter: LocalApplicationsFilter

  /**
   * Remote items that the filter rated SKIPPED, in arrival order; only the first is ever offered.
   */
  private var mySkippedUpdateItems: MutableList<RemoteFeedItem> = mutableListOf()

  var index = 0
  private var myPromoteUninstall = false
  /**
   * Set after the constructor's own item is included, and cleared when another channel's item of
   * the same application type is passed to includeLocalItem.
   */
  private var myIsTheOnlyOfItsType = false
  private var mySettings: ChannelSettings? = null
  private var mySettingsModel = ToolSettingsModel()

  private var myInstantRollback: LocalFeedItem? = null
  private var myDowngrade: RemoteFeedItem? = null
  private var myDefaultUpdatePatches: InstallPatchSequence? = null

  private val myOpenItems: MutableList<LocalFeedItem> = mutableListOf()

  /**
   * The constructor item always matches the channel, so it becomes the first installed item, which
   * setRootFeedItem takes for detected or legacy entries.
   */
  init {
    includeLocalItem(item)
    myIsTheOnlyOfItsType = true
  }

  /**
   * The first accepted candidate wins, and later calls return at once. A candidate is rated only
   * when the installed build is declined by the filter, or it is the same build with better
   * quality, or compareByVersion orders it below the root. Other levels than ACCEPTED and SKIPPED
   * are dropped.
   */
  private fun updateDefaultUpdateItem(item: RemoteFeedItem) {
    if (myDefaultUpdate != null) return

    val isInstalledBuildIgnored = myRemoteFilter.accept(myRootFeedItem!!.feedItem) == AcceptionLevels.DECLINED

    // unless the installed build is ignored, only the same build with a better quality
    // or an item ordered before it by version is considered
    if (!isInstalledBuildIgnored
        && !(myRootFeedItem?.feedItem?.build == item.build && item.quality.isBetterThan(myRootFeedItem!!.feedItem.quality))
        && RemoteFeedItem.compareByVersion.compare(item, myRootFeedItem?.feedItem) >= 0
    ) return

    val acceptionLevel = myRemoteFilter.accept(item)
    if (acceptionLevel == AcceptionLevels.ACCEPTED) {
      myDefaultUpdate = item
    }
    else if (acceptionLevel == AcceptionLevels.SKIPPED) {
      mySkippedUpdateItems.add(item)
    }
  }

  fun setPromoteUninstall(promoteUninstall: Boolean) {
    myPromoteUninstall = promoteUninstall
  }

  /**
   * Items from another channel are not stored and return false, but one of the same application
   * type marks this entry as not the only one of its type.
   */
  fun includeLocalItem(item: LocalFeedItem): Boolean {
    if (item.channel != myLocalChannel) {
      if (item.applicationType == applicationType) {
        myIsTheOnlyOfItsType = false
      }
      return false
    }

    myAllInstalledItems += item
    myQualityLevels[item.feedItem.qualityOrder()] = item.feedItem.quality
    return true
  }

  /**
   * Only detected entries take a reinstall candidate, and only when uninstall is not being
   * promoted. The candidate replaces any current default update and blocks later ones in
   * updateDefaultUpdateItem.
   */
  fun addReinstallItem(item: RemoteFeedItem) {
    if (!isDetected() || myPromoteUninstall) return

    if (applicationType == item.applicationType) {
      myDefaultUpdate = item
    }
  }

  fun setRootFeedItem(history: ApplicationHistory) {
    if (isDetected() || isLegacy()) {
      myRootFeedItem = myAllInstalledItems.first()
      return
    }
    myRootFeedItem = history.getActiveItem(myAllInstalledItems)
  }

  /**
   * A parse failure marks the channel legacy and builds the filter from localItem, so
   * setRootFeedItem must already have run; that path logs only for channels that are not detected.
   * The final check also reads rootItem, and a root without a valid major version or quality turns
   * the entry legacy even when parsing succeeded.
   */
  fun loadSettings(channelSettings: ChannelSettings) {
    mySettings = channelSettings
    try {
      myRemoteFilter = LocalApplicationsFilter.fromSettingsJSON(mySettings)
      myRemoteFilter.quality()?.also {
        if (!myQualityLevels.containsKey(it.order)) {
          myQualityLevels[it.order] = it
        }
      }

    }
    catch (e: Throwable) {
      myIsLegacyChannel = true
      myRemoteFilter = LocalApplicationsFilter.fromFeedItem(localItem)
      if (!myLocalChannel.isDetected) {
        Logger.debug(e, STRINGS[3] + myLocalChannel)
      }
    }

    if (rootItem.majorVersion.isValid() && rootItem.quality.isValid()) return

    Logger.debug(STRINGS[11] + myLocalChannel)
    myIsLegacyChannel = true
  }

  /**
   * An instant rollback is kept only if it is one of this channel's installed items. If history
   * offers one that isn't, the method still returns, so no downgrade is set either.
   */
  fun loadHistory(history: ApplicationHistory) {
    if (isDetected() || isLegacy()) return
    val instant = history.getInstantRollbackItem(myAllInstalledItems)
    if (instant != null) {
      if (myAllInstalledItems.contains(instant)) {
        myInstantRollback = instant
      }
      return
    }
    myDowngrade = history.rollbackItem
  }

  fun getSettingsModel(): ToolSettingsModel = mySettingsModel

  fun setSettingsModel(settingsModel: ToolSettingsModel) {
    mySettingsModel = settingsModel
  }

  /**
   * Every path returns false, so the result never shows whether the item was used. A matching item
   * still adds its quality level and may become the default update. An item counts as matching
   * when its type equals this entry's or it lists this entry's type among the types it supersedes.
   */
  fun includeRemoteItem(item: RemoteFeedItem): Boolean {
    if (isLegacy()) return false

    if (isDetected()) return false

    if (isInstalling) return false

    if (applicationType != item.applicationType && !item.supersededTypes.contains(applicationType)) return false

    myQualityLevels[item.qualityOrder()] = item.quality
    updateDefaultUpdateItem(item)
    return false
  }

  /**
   * Patches are chosen only for an existing default update; otherwise they stay null.
   */
  fun setPatches(graph: ApplicationPackagePatchesGraph) {
    if (myDefaultUpdate == null) return
    myDefaultUpdatePatches = graph.select(myDefaultUpdate!!)
  }

  /**
   * Items whose canonical directory matches a path in the settings ordering come first, in that
   * ordering; the rest follow in their given order. For example, open dirs /a, /b, /c with
   * ordering [/c, /a] give /c, /a, /b. Lists of zero or one item are copied as they are.
   */
  fun setOpenItems(openFeedItems: List<LocalFeedItem>) {
    myOpenItems.clear()

    if (openFeedItems.size <= 1) {
      myOpenItems.addAll(openFeedItems)
      return
    }

    val remainingItems: MutableList<LocalFeedItem> = openFeedItems.toMutableList()

    mySettings?.ordering?.map { it.path }?.forEach { path ->
      val canonicalPath = File(path).canonicalPath
      if (canonicalPath.isNotEmpty()) {
        val (pathItems, otherItems) = openFeedItems.partition { it.applicationDir.canonicalPath == canonicalPath }
        myOpenItems.addAll(pathItems)
        remainingItems.removeAll(pathItems)
      }
    }

    myOpenItems.addAll(remainingItems)
  }

  /**
   * Adds the filter's quality level when it is valid and its order is not stored yet; the return
   * inside the lambda leaves the whole method.
   */
  fun sortItems() {
    val remoteQuality = myRemoteFilter.quality()
    remoteQuality?.also {
      val order = it.order
      if (!it.isValid()) return
      if (!myQualityLevels.containsKey(order)) {
        myQualityLevels[order] = remoteQuality
      }
    }
  }

  fun isLegacy(): Boolean = myIsLegacyChannel && !isDetected() && !isInstalling

  fun isDetected(): Boolean = myLocalChannel.isDetected

  /**
   * Quality levels are listed by ascending order, and the one whose order equals the filter's
   * quality order is marked selected. When the filter has no quality, order 0 is used. Each level
   * and the version toggle carry settings JSON from a copy of the filter, so myRemoteFilter itself
   * is not changed.
   */
  fun toJSON(pending: ApplicationPendingActions? = null): ApplicationManagerModelLocalEntryModel {
    val myCurrentQualityLevel = myRemoteFilter.quality()
    val myCurrentQualityLevelOrder = myCurrentQualityLevel?.order ?: 0

    val qualityLevels = myQualityLevels.keys
      .toSet()
      .toList()
      .sorted()
      .map {
        val levelQuality = myQualityLevels[it]!!
        val isLevelSelected = myCurrentQualityLevelOrder == it
        ToolUpdateQualityLevel(isLevelSelected, levelQuality.toModel(), levelQuality,
                               LocalApplicationsFilter(myRemoteFilter).apply {
                                 updateQuality(levelQuality)
                               }.let { filter -> mySettings?.let { filter.updateFilterSettingsJSON(it) } })
      }

    val qualityObject = ToolUpdateQuality(myCurrentQualityLevel, qualityLevels)

    val isPinned: Boolean = myRemoteFilter.majorVersion() != null
    val majorVersionObject = ToolUpdateVersion(isPinned,
                                               LocalApplicationsFilter(myRemoteFilter).apply {
                                                 toggleVersionFilter(rootItem.majorVersion)
                                               }.let { filter -> mySettings?.let { filter.updateFilterSettingsJSON(it) } }
                                              )
    val filterObject = ToolUpdateFilter(qualityObject, majorVersionObject)
    val multipleVersions = mutableListOf<ToolOpenItem>()
    var firstOrDefault: ToolOpenItem? = null
    val openItemModelMap = mutableMapOf<String, ToolOpenItem>()

    // Open items get ids made from a fixed prefix and their position. Items with a non-empty page
    // id are also mapped by that id, and a later item with the same page id replaces an earlier
    // one.
    openItems.forEachIndexed { index, item ->
      val isInstalling = item.feedItem.toJson()[STRINGS[14]].toBool()
      val pageId = item.feedItem.toJson()[STRINGS[18]].asString()

      val openItemModel = ToolOpenItem("${STRINGS[6]}$index", isInstalling,
                                       item.channel.channelId,
                                       item.installDir,
                                       ToolOpenItem.fromFeedItem(item.feedItem))
      multipleVersions.add(openItemModel)

      if (!isInstalling && firstOrDefault == null) {
        firstOrDefault = openItemModel
      }
      if (pageId.isNotEmpty()) {
        openItemModelMap[pageId] = openItemModel
      }
    }

    // The quality-change flag is set only when another channel has this type and the selected
    // quality order differs from the root's. skippedUpdate is non-null only when no default update
    // exists, and open items are reported only when there are two or more.
    return ApplicationManagerModelLocalEntryModel(
      ApplicationManagerModelRemoteFeedItem.fromFeedItem(myRootFeedItem!!.feedItem),
      !isInstalling,
      pending?.isUnderProgress(myRootFeedItem!!),
      getPresentablePath(myRootFeedItem!!.installDir),
      myRootFeedItem!!.installDir,
      isDetected(),
      mySettingsModel,
      !myIsTheOnlyOfItsType && myCurrentQualityLevelOrder != myRootFeedItem!!.feedItem.qualityOrder(),
      canBeUninstalled = myRootFeedItem!!.canBeUninstalled(),
      promoteUninstall = if (myPromoteUninstall) myRootFeedItem!!.canBeUninstalled() else false,
      mySettings,
      myLocalChannel.channelId,
      myInstantRollback?.feedItem,
      defaultUpdate = getDefaultUpdateItem()?.remoteItem,
      skippedUpdate = getDefaultUpdateItem(true, onlySkipped = true)?.remoteItem,
      downgrade = myDowngrade,
      filter = filterObject,
      openItems = if (multipleVersions.size > 1) multipleVersions else listOf(),
      customItems = openItemModelMap
    )
  }

  /**
   * A null subitem means the root item; otherwise the first open item with the same application
   * type and build is returned, or null.
   */
  fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? {
    if (subitem == null) return myRootFeedItem
    val foundItem = openItems.find { it.feedItem.applicationType == subitem.applicationType && it.feedItem.build == subitem.build } ?: return null
    return foundItem
  }

  val localItem: LocalFeedItem
    get() = myRootFeedItem!!

  fun getSettings(): ChannelSettings? = mySettings
  fun getCustomName(): String = mySettings?.customName ?: ""


  fun getInstalledItems(): List<LocalFeedItem> = myAllInstalledItems

  val rootItem: RemoteFeedItem
    get() = myRootFeedItem!!.feedItem

  val openItems: List<LocalFeedItem>
    get() = myOpenItems

  /**
   * Entries installed via a link never offer an update. The local channel is passed only when the
   * entry is not detected and the update has the same application type; otherwise the channel is
   * null. In the skipped branch the patches are always null, because setPatches fills them only
   * when a default update exists, which is never cleared.
   */
  fun getDefaultUpdateItem(acceptSkipped: Boolean = false, onlySkipped: Boolean = false): InstallItem? {
    if (mySettings?.installedViaLink == true) return null

    val toolName = "${localItem.applicationType} ${localItem.channel}"
    if (myDefaultUpdate != null) {
      if (onlySkipped) {
        Logger.info(STRINGS[20] + toolName)
        return null
      }

      if (!localItem.isDetected && localItem.applicationType == myDefaultUpdate!!.applicationType) {
        return InstallItem(localItem.channel, myDefaultUpdate!!, myDefaultUpdatePatches)
      }
      return InstallItem(null, myDefaultUpdate!!, myDefaultUpdatePatches)
    }
    else if (mySkippedUpdateItems.isNotEmpty() && acceptSkipped) {
      return InstallItem(localItem.channel, mySkippedUpdateItems.first(), myDefaultUpdatePatches)
    }
    return null
  }

  fun getInstantRollbackItem(): LocalFeedItem? = myInstantRollback

  fun getDowngradeItem(): InstallItem? {
    if (myDowngrade == null) return null
    return InstallItem(localItem.channel, myDowngrade!!, null)
  }

  /**
   * Before a root item is set, the channel's application type is used, as during the constructor's
   * includeLocalItem call.
   */
  val applicationType: String
    get() = myRootFeedItem?.applicationType ?: myLocalChannel.applicationType

  fun getChannel(): LocalChannel = myLocalChannel

  val channelId: String
    get() = myLocalChannel.channelId

  fun getPromoteUninstall() = myPromoteUninstall

  fun hasAutoUpdate() = mySettings?.installAutomatically == true && getDefaultUpdateItem() != null

  /**
   * Equality and the hash both come from the current toJSON model, so they shift as state changes.
   * Both need the root item and the filter to be set.
   */
  override fun equals(other: Any?): Boolean {
    return other is ApplicationManagerModelLocalEntry && this.toJSON() == other.toJSON()
  }

  override fun hashCode(): Int {
    return toJSON().hashCode()
  }
}
