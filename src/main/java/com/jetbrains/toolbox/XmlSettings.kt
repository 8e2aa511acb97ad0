/*
 * Stores string settings as one XML file per group in the directory, under an application root
 * holding option elements with name and value attributes. Each read parses the file again. Each
 * write parses the file, updates or appends the option, and rewrites the whole file. Both
 * operations synchronize on the instance. An unreadable file is logged and treated as absent, so a
 * write then replaces it with a document holding only the new option.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

class XmlSettings(private val directory: File) {

    @Synchronized
    fun readValue(group: String, key: String): String? {
        val document = readDocument(group) ?: return null
        // With duplicate names, the first option in document order wins. A missing file or option
        // gives null.
        return options(document).firstOrNull { it.getAttribute(NAME) == key }?.getAttribute(VALUE)
    }

    @Synchronized
    fun writeValue(group: String, key: String, value: String) {
        val document = readDocument(group) ?: newDocument()
        val option = options(document).firstOrNull { it.getAttribute(NAME) == key }
            ?: document.createElement(OPTION).also {
                it.setAttribute(NAME, key)
                document.documentElement.appendChild(it)
            }
        option.setAttribute(VALUE, value)
        // The directory is created before the first file is written.
        directory.mkdirs()
        document.writeToFile(fileOf(group))
    }

    private fun fileOf(group: String) = File(directory, "$group.xml")

    private fun readDocument(group: String): Document? {
        val file = fileOf(group)
        if (!file.isFile) return null
        return try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        } catch (e: Exception) {
            Logger.warn(e, "Can't read $file")
            null
        }
    }

    private fun newDocument(): Document =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().apply {
            appendChild(createElement(ROOT))
        }

    private fun options(document: Document): List<Element> {
        val nodes = document.documentElement.getElementsByTagName(OPTION)
        // getElementsByTagName also finds option elements nested at any depth, not only direct
        // children of the root.
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    companion object {
        private const val ROOT = "application"
        private const val OPTION = "option"
        private const val NAME = "name"
        private const val VALUE = "value"

        /**
         * The shared instance is created on first use and rooted at the roaming data location.
         */
        val instance: XmlSettings by lazy { XmlSettings(StandardPaths.appRoamingDataLocationFile) }
    }
}
