package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

private val integrationStrings: List<String> = emptyList()

interface OSIntegrationManager {

    fun openUrl(url: String)
    fun openLogFile()
    fun locateToolLogFile(logsDirectoryPath: File, logFileName: String = integrationStrings[1]): Boolean
    fun openPath(path: String)
    fun openEventLog(eventLogPath: String)
    fun editFile(filename: String)
    fun getFileManagerName(): String
    fun getFromClipboard(): String
    fun setToClipboard(text: String)
    fun openSystemProxySettings()

    /**
     * Finds old configuration directories and files matching [patterns].
     *
     * @return A list of found pair(s) of path-candidates.
     * */
    fun getOldPaths(patterns: List<String>): List<Pair<String, File>>

    /**
     * @param [config] Configuration which depends on the product (see [IntelliJConfiguration])
     */
    fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String>
}
