/*
 * Removes an installed build. start reports progress and logs, stops early if the install
 * directory is absent, and otherwise checks for running applications in that directory. It then
 * awaits the callback, deletes the feed-item marker file, and recursively removes the directory
 * that the running-application check returned. Log and message text comes from string tables built
 * once per holder by XOR-decoding length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

// Each chunk after the first is preceded by a char holding its length
private fun decodeChunks(
    data: String,
    firstLength: Int,
    key: Int,
    singleCharMask: Int,
    positionMask: (Int) -> Int,
    into: MutableList<String>
) {
    // The first chunk's length is passed in; each later length is read from the char at the
    // boundary. For a firstLength of 3, chars 0..2 form chunk one, char 3 gives the next length,
    // say 2, so chunk two is chars 4..5, and the loop ends at index 6 when the data is 6 chars
    // long.
    var length = firstLength
    var index = 0
    while (true) {
        into.add(decodeChunk(key, data.substring(index, index + length), singleCharMask, positionMask))
        index += length
        if (index >= data.length) break
        length = data[index].code
        index++
    }
}

private fun decodeChunk(key: Int, chunk: String, singleCharMask: Int, positionMask: (Int) -> Int): String {
    val chars = chunk.toCharArray()
    // A one-char chunk is XORed with singleCharMask first, then masked again in the loop below.
    if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
    for (i in chars.indices) {
        // Masks repeat every 7 positions, so position 8 uses the mask for position 1.
        chars[i] = (chars[i].code xor (key xor positionMask(i % 7))).toChar()
    }
    return String(chars).intern()
}

private fun classMask(position: Int): Int = when (position) {
    0 -> 98
    1 -> 30
    2 -> 33
    3 -> 13
    4 -> 18
    5 -> 80
    else -> 104
}

private fun messagesMask(position: Int): Int = when (position) {
    0 -> 31
    1 -> 55
    2 -> 52
    3 -> 87
    4 -> 21
    5 -> 115
    else -> 118
}

class ApplicationRemoveBuildAction(
    private val item: LocalFeedItem,
    private val callback: suspend () -> Unit,
    private val progress: ActionProgress
) {

    suspend fun start() {
        progress.update(i18n.tr(messages[3]), false)

        val applicationDir = File(item.installDir)
        Logger.info(messages[1] + item + messages[9] + applicationDir + messages[7] + item)
        if (!applicationDir.exists()) {
            Logger.warn(messages[8] + applicationDir + messages[2])
            return
        }

        // Any Throwable from the check goes to errorResult with the item's name, version and the
        // exception message.
        val appBinary = try {
            ApplicationUninstallAction.checkRunningApplications(applicationDir, false)
        } catch (exception: Throwable) {
            errorResult(item.feedItem.presentableFullNameAndVersion + exception.message, exception)
        }

        // The callback completes before any file is deleted.
        callback()

        removeMarkerFile()

        removeApplicationDir(item.feedItem, appBinary)
    }

    private fun removeMarkerFile(){
        val fileToRemove = item.getFeedItemFile()
        if (fileToRemove.exists()) fileToRemove.delete()
    }

    private object Messages {
        // String table, decoded from length-prefixed XOR-masked chunks
        val messages: Array<String> = ArrayList<String>().apply {
            decodeChunks("", '\u000f'.code, 33, 0x76, ::messagesMask, this)
        }.toTypedArray()
    }

    companion object {
        // String table, decoded from length-prefixed XOR-masked chunks
        private val messages: Array<String> = ArrayList<String>().apply {
            // Both calls append to the same list, so the second call's strings are indexed after
            // the first's.
            decodeChunks("", '/'.code, 48, 0x68, ::classMask, this)
            decodeChunks("", '\u0006'.code, 15, 0x68, ::classMask, this)
        }.toTypedArray()

        private fun removeApplicationDir(item: RemoteFeedItem, appDir: File) {
            // A missing directory goes to errorResult before any recursive removal starts.
            if (!appDir.exists()) {
                errorResult(Messages.messages[1] + item.applicationType + Messages.messages[0])
            }

            removeDirectoryRecursive(appDir)
        }
    }
}
