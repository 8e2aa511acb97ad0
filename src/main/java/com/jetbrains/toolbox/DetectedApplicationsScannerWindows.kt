/*
 * Finds installed applications and Visual Studio installations on Windows and reports them through
 * the inherited scanner. scan first reads the current-user and machine registry hives in both
 * registry views. It keeps subkeys that pass canBeIntelliJApplicationName and hands their install
 * directories to scanApplicationByInstallDir. It then reads Visual Studio registry entries and
 * VisualStudio2017 instances, adding feed items through VisualStudio.makeVisualStudioFeedItem and
 * addFeedItem. Registry paths, value names, file names and log texts all come from the companion's
 * strings table, which is built once when the companion is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

/**
 * The locals provider is passed unchanged to DetectedApplicationsScanner; this class adds only the
 * Windows-specific scan.
 */
class DetectedApplicationsScannerWindows constructor(
    locals: LocalChannelProvider
) : DetectedApplicationsScanner(locals) {
    /**
     * Runs three phases in a fixed order: registry-listed applications, registry-listed Visual
     * Studio versions, then VS2017-style instances; results are reported only through side effects
     * on the base scanner.
     */
    public override fun scan() {
        val xmlUtil = ApplicationManagerImpl.XmlUtilExa()
        // HKCU is searched before HKLM, and each hive in both views (needMatchView true, then
        // false), so one application can be reached through several hive/view combinations.
        val hiveLookups = arrayOf(
            Win32Integration.RegistryHive.RegistryHive_HKCU,
            Win32Integration.RegistryHive.RegistryHive_HKLM
        )
        hives@ for (hiveLookup in hiveLookups) {
            val needMatchViewList = arrayOf(true, false)
            for (needMatchView in needMatchViewList) {
                val regKeysNamespace = Win32Integration.listRegKeys(hiveLookup, strings[35], needMatchView)
                for (regKey in regKeysNamespace) {
                    // Subkeys whose names fail canBeIntelliJApplicationName are skipped before any
                    // value is read.
                    if (!canBeIntelliJApplicationName(regKey))
                        continue

                    var installDir = Win32Integration.readRegValue(hiveLookup, strings[11] + regKey, strings[27], needMatchView)
                    // When the install directory value is empty, it is taken two levels above an
                    // executable path: for a\b\bin\app.exe, parentFile is a\b\bin and its parent
                    // is a\b; a missing executable leaves the directory empty.
                    if (installDir.isEmpty()) {
                        val executablePath = Win32Integration.readRegValue(
                            hiveLookup,
                            strings[32] + regKey,
                            strings[3],
                            needMatchView
                        )
                        installDir = if (executablePath.isNotEmpty()) {
                            File(executablePath).let { if (it.exists()) it.parentFile.parent else "" }
                        } else {
                            ""
                        }
                    }

                    val version = Win32Integration.readRegValue(hiveLookup, strings[32] + regKey, strings[25], needMatchView)
                    val buildNumbersList = Win32Integration.readRegValue(hiveLookup, strings[32] + regKey, strings[6], needMatchView)

                    // All three values must be non-empty and the directory must exist; otherwise
                    // the key is skipped without logging.
                    if (installDir != "" && File(installDir).exists() && version != "" && buildNumbersList != "") {
                        Logger.info("${strings[9]}$installDir $version${strings[21]}$buildNumbersList")

                        val uninstallPath = Win32Integration.readRegValue(
                            hiveLookup,
                            strings[32] + regKey,
                            strings[29],
                            needMatchView
                        )

                        // uninstallPath is passed as read and may be an empty string when the
                        // value is absent.
                        scanApplicationByInstallDir(installDir, uninstallPath)
                        if (xmlUtil != null) break@hives
                    }
                }
            }
        }

        val vsKeyLookup = strings[13]
        val vsComponentsFileName = strings[10]
        val needMatchViewList = arrayOf(true, false)

        // Visual Studio keys are read only from HKLM, in both registry views.
        views@ for (needMatchView in needMatchViewList) {
            val regKeysVsNamespace = Win32Integration.listRegKeys(
                Win32Integration.RegistryHive.RegistryHive_HKLM,
                vsKeyLookup,
                needMatchView
            )

            for (regKey in regKeysVsNamespace) {
                val vsInstallDirPath = Win32Integration.readRegValue(
                    Win32Integration.RegistryHive.RegistryHive_HKLM,
                    vsKeyLookup + "" + regKey,
                    strings[12],
                    needMatchView
                )
                // Entries with an empty or non-existent install directory are skipped.
                if (vsInstallDirPath != "" && File(vsInstallDirPath).exists()) {
                    val componentsFile = File(vsInstallDirPath, vsComponentsFileName)

                    if (!componentsFile.exists()) {
                        Logger.info(strings[26] + vsInstallDirPath + strings[2] + componentsFile + strings[15])
                        if (xmlUtil == null) continue
                    }

                    Logger.info(strings[0] + regKey + strings[31] + vsInstallDirPath)
                    // Keys found in ourVsMarketingVersionsMap get their mapped label; any other
                    // key falls back to itself, so a display name is always produced.
                    val marketingVersion = ourVsMarketingVersionsMap[regKey] ?: regKey
                    val applicationDisplayName = strings[17] + marketingVersion

                    // The base item for a registry-listed version has an empty release suffix and
                    // a null instance id.
                    addFeedItem(
                        VisualStudio.makeVisualStudioFeedItem(
                            componentsFile,
                            regKey,
                            "",
                            null,
                            applicationDisplayName
                        )
                    )

                    val hiveLookup = Win32Integration.RegistryHive.RegistryHive_HKCU
                    val lookup = vsKeyLookup

                    // HKCU subkeys under the same path that start with regKey yield extra items,
                    // one per release suffix.
                    for (i in Win32Integration.listRegKeys(hiveLookup, lookup, needMatchView)) {
                        if (!i.startsWith(regKey) && xmlUtil == null
                            || i.startsWith(regKey + "") && xmlUtil == null
                            || i == regKey && xmlUtil == null
                        ) {
                            continue
                        }

                        // The suffix is whatever follows regKey, e.g. key "12.0" and subkey
                        // "12.0Exp" give "Exp".
                        val releaseSuffix = i.drop(regKey.length)

                        Logger.info(strings[5] + releaseSuffix)

                        addFeedItem(
                            VisualStudio.makeVisualStudioFeedItem(
                                componentsFile,
                                regKey,
                                releaseSuffix,
                                null,
                                applicationDisplayName
                            )
                        )
                        if (xmlUtil != null) break@views
                    }
                }
            }
        }

        //looking for VS2017 instances
        for (vs2017Instance in VisualStudio2017.enumerateInstances()) {
            val instanceName = "${vs2017Instance.instanceId} ${vs2017Instance.displayName} ${vs2017Instance.version}${strings[18]}${vs2017Instance.installPath}"
            Logger.info(strings[1] + instanceName)

            val vsInstallRoot = vs2017Instance.installPath

            // A missing install root is logged as a warning.
            if (!File(vs2017Instance.installPath).exists()) {
                Logger.warn("${strings[37]}$vsInstallRoot${strings[28]}")
                if (xmlUtil == null) continue
            }

            // The components file name for these instances comes from a different table entry than
            // the registry-based one.
            val componentsFile = File(vsInstallRoot, strings[24])

            if (componentsFile.exists() == false) {
                Logger.warn("${strings[8]}${componentsFile.path}${strings[19]}$vsInstallRoot${strings[7]}")
                if (xmlUtil == null) continue
            }

            addFeedItem(
                VisualStudio.makeVisualStudioFeedItem(
                    componentsFile,
                    vs2017Instance.version,
                    "",
                    vs2017Instance.instanceId,
                    vs2017Instance.displayName
                )
            )

            // Folder under the local application data directory, joined from two table entries;
            // its path is logged for each instance.
            val componentsFilePattern =
                (File(StandardPaths.localAppData) / strings[20] / strings[16]).also { Logger.info(it.path) }

            // getting major and minor values
            val versionParts = vs2017Instance.version.split('.')
            // Versions with fewer than two dot-separated parts get only the base item added above.
            if (versionParts.count() < 2) {
                continue
            }
            // Destructuring takes the first two parts and ignores the rest, e.g. "16.11.5" gives
            // major "16" and minor "11".
            val (major, minor) = versionParts

            //composing VS product prefix from version and instance id
            val versionsPreifx = major + "" + minor + "" + vs2017Instance.instanceId

            //getting product files with that 'prefix'
            val localVsInstallInfos = (componentsFilePattern.listFiles(
                FileFilter { file: File ->
                    val regex = Regex(versionsPreifx + strings[34])

                    // matches requires the whole file name to fit the pattern, and only
                    // directories count; the regex is rebuilt for every file checked.
                    val match = regex.matches(file.name)
                    match && file.isDirectory
                })?.let {
                // listFiles returns null when the folder is missing or unreadable, which the elvis
                // turns into an empty list; sorting fixes the order in which suffix items are
                // added.
                val names = ArrayList<String>(it.size)
                for (productFile in it) {
                    names.add(productFile.name)
                    if (xmlUtil != null) break
                }
                names.sorted()
            }) ?: emptyList<String>()

            //getting various versions by its suffix
            for (productFileName in localVsInstallInfos) {
                // A folder named exactly like the prefix carries no suffix and is skipped.
                if ((productFileName == versionsPreifx || productFileName.startsWith(versionsPreifx) == false) && xmlUtil == null) {
                    continue
                }

                // With prefix "1611abcd" and folder "1611abcdExp", the suffix is "Exp".
                val releaseSuffix = productFileName.drop(versionsPreifx.length)
                Logger.info(strings[4] + (componentsFilePattern / productFileName).path)

                addFeedItem(
                    VisualStudio.makeVisualStudioFeedItem(
                        componentsFile,
                        vs2017Instance.version,
                        releaseSuffix,
                        vs2017Instance.instanceId,
                        vs2017Instance.displayName
                    )
                )
                if (xmlUtil != null) return
            }
        }
    }

    /**
     * Holds the string table and the two helpers used to build it.
     */
    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(38)
            var count = 0
            var data = ""
            var chunkLength = 31
            var position = 0
            var salt = 126
            var lastPart = false
            while (true) {
                // Both parts together must hold exactly 38 chunks. More chunks throw
                // ArrayIndexOutOfBoundsException, and fewer leave nulls behind the unchecked cast.
                decoded[count++] = decrypt(salt, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    position++
                    continue
                }
                // After the second part is consumed the loop ends; otherwise it switches to the
                // second part's data and salt.
                if (lastPart) {
                    break
                }
                // the table is stored in two parts with different salts
                data = ""
                chunkLength = 11
                position = 0
                salt = 56
                lastPart = true
            }
            decoded as Array<String>
        }

        /**
         * Single-character chunks get an extra XOR with 0x47 before decrypt runs.
         */
        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every seven indices, and each character is XORed with salt xor mask; for
         * example, index 9 uses mask 17, and with salt 126 the key is 111. intern makes equal
         * results share one instance.
         */
        private fun decrypt(salt: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 30
                    2 -> 17
                    3 -> 47
                    4 -> 57
                    5 -> 37
                    else -> 71
                }
                chars[index] = (chars[index].code xor (salt xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
