/*
 * Installs one feed item into a target directory. start runs the fetch and install inside a
 * download session and, unless that failed, writes the item as JSON into the marker file, which
 * later runs read to detect a build already in place. When a patch sequence is given it is tried
 * first; any patch failure clears the directory and falls back to downloading and extracting the
 * full package. Each download is verified against the item's signature and deleted if verification
 * fails. Log and error texts are taken by index from the companion's string table.
 */
package com.jetbrains.toolbox

import kotlin.text.Regex
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import java.io.File

// Encoded string table, decoded once when the file class is loaded.
private val strings: Array<String> = run {
    val encoded = ""
    val table = arrayOfNulls<String>(2)
    var count = 0
    var chunkLength = 3
    var index = -1
    while (true) {
        index++
        table[count++] = decode(1, prepare(encoded.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= encoded.length) break
        chunkLength = encoded[index].code
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 12
            1 -> 23
            2 -> 2
            3 -> 35
            4 -> 5
            5 -> 23
            else -> 70
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Keeps the text after the last slash and cuts it at the last '?'. It then removes every match of
 * the pattern at index 1 of the file-level table. For example, .../ide.zip?t=1 gives ide.zip
 * before that removal.
 */
fun filenameFromUrl(url: String): String {
    val filename = url.substringAfterLast('/').let {
        if (it.contains('?')) it.substringBeforeLast('?') else it
    }
    return filename.replace(Regex(strings[1]), "")
}

class ApplicationInstallerAction(
	private val item: RemoteFeedItem,
	private val patch: InstallPatchSequence?,
	private val targetDirectory: File,
	private val targetMarkerFile: File,
	private val progress: ActionProgress,
	private val downloadManager: DownloadManager,
	private val accountManager: AccountManager,
	private val activationHandlers: List<ApplicationHandler> = emptyList(),
) {
	/**
	 * The session created by the download manager serves as the coroutine context for the whole
	 * fetch and install.
	 */
	suspend fun start(): InstallResult {
		val installResult = withContext(downloadManager.createSession()) {
			doFetchAndInstall()
		}

		// A FAILED outcome is returned without writing the marker, so a later run does not treat
		// the directory as installed.
		if (installResult.details == InstallOutcome.FAILED)
			return installResult

		// If the marker cannot be written, the install and patch outcomes are kept and a message
		// naming the file and the error is attached.
		try {
			targetMarkerFile.writeText(SelfSettings.diskWriter.encodeToString(RemoteFeedItem.serializer(), item))
		} catch (e: Throwable) {
			return InstallResult(
				installResult.details,
				strings[26] + targetMarkerFile + strings[12] + e.message,
				installResult.patchDetails
			)
		}

		Logger.info(strings[8] + item.applicationType + " " + item.build + strings[47] + targetDirectory)
		return installResult
	}

	suspend fun doFetchAndInstall(): InstallResult {
		// A marker that cannot be decoded is logged and treated as absent, so the install goes
		// ahead.
		if (targetMarkerFile.exists()) {
			val installedItem = try {
				jsonx.decodeFromString(RemoteFeedItem.serializer(), targetMarkerFile.readText())
			} catch (e: Throwable) {
				Logger.warn(e, strings[32] + targetMarkerFile)
				null
			}

			// With the same id there are three cases. A matching signature ends as ALREADY_HERE. A
			// different signature with patches to apply logs an error and goes on to reinstall.
			// Any other case also ends as ALREADY_HERE.
			if (installedItem?.isEqualByID(item) == true) {
				if (ApplicationPackageVerifier.isSameBySignature(installedItem, item)) {
					// Do nothing, this item is already installed with the same signature
					Logger.info(strings[33])
					return InstallResult(InstallOutcome.ALREADY_HERE)
				} else if (patch != null && patch.patches.isNotEmpty()) {
					Logger.error(strings[15] + targetDirectory)
				} else {
					Logger.warn(strings[50])
					return InstallResult(InstallOutcome.ALREADY_HERE)
				}
			}
		}

		try {
			// The directory is wiped and recreated before any install; a failure here ends the run
			// as FAILED.
			prepareTargetDirectory()
		} catch (e: Throwable) {
			Logger.warn(strings[30] + e.message)
			return InstallResult(InstallOutcome.FAILED, strings[6] + e.message)
		}

		// Stays NO_PATCHES when no sequence is given. Otherwise it records the failed patch
		// outcome, so the full install's result reports it.
		var patchOutcome = PatchOutcome.NO_PATCHES
		if (patch != null) {
			// An exception escaping patchInstall ends the whole run as FAILED with FAILED_DOWNLOAD
			// and makes no full-install attempt.
			val patchResult = try {
				patchInstall(patch)
			} catch (e: Throwable) {
				Logger.error(strings[22] + e.message + " " + patch)
				return InstallResult(
					InstallOutcome.FAILED, e.message ?: strings[35], PatchOutcome.FAILED_DOWNLOAD
				)
			}

			if (patchResult == PatchOutcome.SUCCEEDED) {
				return InstallResult(InstallOutcome.SUCCEEDED, "", patchResult)
			}

			val failureReason =
				if (patchResult == PatchOutcome.FAILED_DOWNLOAD) strings[52] else strings[37]
			Logger.error(strings[31] + failureReason + strings[7])

			// The patcher may have left a partial tree, so the directory is prepared again before
			// the full install.
			try {
				prepareTargetDirectory()
			} catch (e: Throwable) {
				Logger.warn(strings[6] + e.message)
				return InstallResult(InstallOutcome.FAILED, strings[6] + e.message)
			}
			patchOutcome = patchResult
		}

		try {
			fullInstall()
		} catch (e: Throwable) {
			return InstallResult(
				InstallOutcome.FAILED, e.message ?: strings[43], patchOutcome
			)
		}

		return InstallResult(InstallOutcome.SUCCEEDED, "", patchOutcome)
	}

	/**
	 * Resets progress to a determinate bar sized by the download, then to a single indeterminate
	 * step for extraction. Download and extraction failures are logged and passed to errorResult
	 * with the cause.
	 */
	private suspend fun fullInstall() {
		progress.reset(
			ActionProgress.ProgressType.NORMAL,
			item.downloadSize,
			i18n.tr(strings[24])
		)

		val packageFile = try {
			downloadItem(item, progress)
		} catch (e: Throwable) {
			Logger.warn(e, strings[18] + e.message)
			errorResult(strings[45] + e.message, e)
		}

		progress.reset(
			ActionProgress.ProgressType.INDETERMINATE,
			1,
			i18n.tr(strings[27]),
			false
		)

		try {
			ApplicationPackageExtractor(item, packageFile, targetDirectory).extract()
		} catch (e: Throwable) {
			Logger.warn(e, strings[36] + e.message)
			errorResult(strings[51] + e.message, e)
		}

		Logger.info(strings[14] + item.applicationType + " " + item.build + strings[17] + targetDirectory)
	}

	/**
	 * substring(0..8) is inclusive, so nine characters are taken. For example, checksum abcdef1234
	 * and URL .../ide.tar.gz give a name starting with abcdef123, followed by the cleaned file
	 * name.
	 */
	private fun uniqueDownloadFilename(item: DownloadableItem): File {
		// include the first 9 characters of the checksum in the filename
		return downloadManager.downloadDirectory / (item.checksums.firstOrNull()?.value?.substring(
			0..8
		) + filenameFromUrl(item.downloadUrl))
	}

	/**
	 * Sums all patch sizes into one progress bar, downloads the patches in order, then hands them
	 * all to the patcher at once. A download failure returns FAILED_DOWNLOAD and a patcher failure
	 * returns FAILED, neither by throwing, so the caller can fall back to a full install.
	 */
	private suspend fun patchInstall(patches: InstallPatchSequence): PatchOutcome {
		var totalDownloadSize: Long = 0
		for (patch in patches.patches) {
			totalDownloadSize += patch.size
		}
		progress.reset(
			ActionProgress.ProgressType.NORMAL, totalDownloadSize, i18n.tr(strings[21])
		)

		val metadata = ArrayList<Pair<RemotePatchItem, File>>()

		for (patch in patches.patches) {
			// Cancellation is checked only between patch downloads, not during one.
			if (progress.state.value.isCanceled) {
				errorResult(strings[25])
			}

			Logger.debug(strings[49] + patch)
			val file = try {
				downloadItem(patch, progress)
			} catch (e: Throwable) {
				Logger.warn(e, strings[19] + patch + strings[0] + e.message)
				return PatchOutcome.FAILED_DOWNLOAD
			}

			metadata += patch to file
		}

		Logger.info(strings[20])

		progress.reset(
			ActionProgress.ProgressType.INDETERMINATE,
			1,
			i18n.tr(strings[16]),
			false
		)

		try {
			ApplicationPackagePatcher(
				patches.baseItem, metadata, targetDirectory, activationHandlers
			).execute()
		} catch (e: Throwable) {
			Logger.error(e, strings[46] + e.message)
			return PatchOutcome.FAILED
		}

		return PatchOutcome.SUCCEEDED
	}

	private fun prepareTargetDirectory() {
		try {
			removeDirectoryRecursive(targetDirectory)
		} catch (e: Throwable) {
			Logger.info(e, strings[38] + targetDirectory + " " + e.message)
			errorResult(strings[29] + targetDirectory, e)
		}

		// The result of mkdirs is not used; the exists check below decides whether preparation
		// worked.
		targetDirectory.mkdirs()

		if (!targetDirectory.exists()) {
			Logger.info(strings[48] + targetDirectory)
			errorResult(strings[39] + targetDirectory)
		}
	}

	/**
	 * Downloads into the checksum-prefixed cache file, adding an auth header only when the item
	 * requires one, and returns the file after signature verification.
	 */
	private suspend fun downloadItem(item: DownloadableItem, myProgress: ActionProgress): File {
		val url = item.downloadUrl

		Logger.info(strings[11] + item)

		val authHeader = item.getAuthHeaderIfRequired(accountManager)

		val targetFile = uniqueDownloadFilename(item)
		val downloadResult =
			downloadManager.fileDownloader.getFile(
				url,
				targetFile,
				item.downloadSize,
				myProgress,
				authHeader
			)

		// A cancelled progress takes precedence over any failure message. A result that is neither
		// Downloaded nor Failed uses a fixed text from the table.
		if (downloadResult !is DownloadResult.Downloaded) {
			if (myProgress.state.value.isCanceled) {
				errorResult(strings[3])
			}

			// else
			val error =
				(downloadResult as? DownloadResult.Failed)?.error ?: strings[28]
			errorResult(error)
		}

		// The item is cast to RemoteSignatureItem for verification, so every item passed here must
		// also be one. If the check fails, the file is deleted before the error is raised.
		return targetFile.apply {
			try {
				ApplicationPackageVerifier.verify(item as RemoteSignatureItem, this)
			} catch (e: Throwable) {
				delete()
				errorResult(strings[2] + e.message, e)
			}
		}
	}

	private companion object {
		// Text is kept masked in two packed blocks; every entry after the first one
		// is preceded by a character holding its length.
		private val strings: Array<String> = unpackStrings()

		private fun unpackStrings(): Array<String> {
			val result = arrayOfNulls<String>(54)
			val count = unpack("", 9, 6, result, 0)
			unpack("", 8, 13, result, count)
			@Suppress("UNCHECKED_CAST")
			return result as Array<String>
		}

		private fun unpack(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
			var count = start
			var position = 0
			var length = firstLength
			while (true) {
				target[count++] = decode(key, unmask(data.substring(position, position + length)))
				position += length
				if (position >= data.length) return count
				length = data[position].code
				position++
			}
		}

		private fun unmask(segment: String): CharArray {
			val chars = segment.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x3f).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 15
					1 -> 118
					2 -> 119
					3 -> 76
					4 -> 32
					5 -> 84
					else -> 63
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
